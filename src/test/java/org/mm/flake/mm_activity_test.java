package org.mm.flake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mm.core.mm_time_test_support.wait_for;
import static org.mm.flake.mm_flake_test_support.engine;

import android.content.pm.ConfigurationInfo;
import android.view.Surface;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class mm_activity_test {
    ActivityController<mm_activity> controller = mm_flake_test_support.create();
    mm_flake_context context = mm_flake_test_support.context(controller);

    @After
    public void end() {
        if (0 != context.d_impl) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void launch_attaches_the_engine_and_runs_its_frame_loop() {
        mm_activity activity = controller.get();
        assertNotEquals(0, activity.d_flake_frame_layout.d_flake_activity.d_impl);
        assertNotEquals(0, context.d_impl);
        assertNotEquals(0, context.d_main_flake_surface.d_impl);
        assertEquals(context.d_main_flake_surface.d_impl, context.get_main_flake_surface());
        assertEquals(activity.d_flake_frame_layout.d_flake_activity.d_impl, context.get_flake_activity());

        assertEquals("mm", context.get_application_name());
        assertArrayEquals(new double[] { 1920, 1080 }, context.get_main_surface_canvas_size(), 0);
        assertEquals(20.0, context.get_logical_frequency(), 0);
        assertEquals(60.0, context.get_display_frequency(), 0);
        assertEquals("OpenGL ES 2.x Rendering Subsystem", context.get_render_system_name());
        assertEquals("org.mm.flake.mm_cherry", context.get_package_name());
        assertEquals(activity.getFilesDir().getAbsolutePath(), context.get_internal_files_directory());
        assertEquals(activity.getCacheDir().getAbsolutePath(), context.get_internal_cache_directory());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), context.get_external_files_directory());
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), context.get_external_cache_directory());
        assertEquals(activity.getAssets(), context.get_asset_manager());

        List<String> lines = engine();
        assertEquals("native_assign_logger_level 7", lines.get(lines.lastIndexOf("native_assembled_context") - 1));
        assertTrue(lines.contains("native_assign_assets_root 1 " + activity.getApplicationInfo().sourceDir + " assets"));
        assertTrue(lines.indexOf("native_assembled_context") < lines.indexOf("native_start"));
        assertTrue(wait_for(() -> engine().contains("native_on_update 1 on mm_flake_thread")
                && engine().contains("native_on_timewait 1 on mm_flake_thread")));
    }

    @Test
    public void resume_and_pause_reach_the_engine_in_order() {
        controller.start().resume().pause().resume();
        assertTrue(wait_for(() -> 3 == engine().stream().filter(l -> l.startsWith("native_on_enter_")).count()));
        assertEquals("[native_on_enter_foreground, native_on_enter_background, native_on_enter_foreground]",
                engine().stream().filter(l -> l.startsWith("native_on_enter_")).toList().toString());
    }

    @Test
    public void destroy_ends_the_engine_and_its_thread() {
        Thread internal = context.d_handler_internal.d_thread;
        mm_flake_activity flake_activity = controller.get().d_flake_frame_layout.d_flake_activity;
        controller.start().resume().pause().stop().destroy();
        List<String> lines = engine();
        assertTrue(lines.indexOf("native_shutdown") < lines.indexOf("native_join"));
        assertTrue(lines.indexOf("native_join") < lines.lastIndexOf("native_dismantle_context"));
        assertEquals(0, context.d_impl);
        assertEquals(0, context.d_main_flake_surface.d_impl);
        assertEquals(0, flake_activity.d_impl);
        assertFalse(internal.isAlive());
    }

    @Test
    public void settings_round_trip_through_the_internal_thread() {
        context.set_target_language("fr_FR");
        context.set_main_surface_window_size(800, 600);
        context.set_max_texture_size(4096);
        context.set_language_version(1.5f);
        assertEquals("fr_FR", context.get_target_language());
        assertArrayEquals(new double[] { 800, 600 }, context.get_main_surface_window_size(), 0);
        assertEquals(4096, context.get_max_texture_size());
        assertEquals(1.5f, context.get_language_version(), 0);
    }

    @Test
    public void activity_source_reads_the_device_facts() {
        mm_activity activity = controller.get();
        mm_activity_source source = context.d_activity_source;
        assertEquals("org.mm.flake.mm_cherry", source.get_package_name());
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), source.get_external_cache_directory());
        assertEquals(activity.getApplicationInfo().sourceDir, source.get_assets_source());
        assertEquals(activity.getResources().getConfiguration().orientation, source.d_orientation);
        ConfigurationInfo info = ((android.app.ActivityManager) activity.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .getDeviceConfigurationInfo();
        assertEquals(info.reqGlEsVersion, source.d_req_gles_version);
        assertEquals(activity.getWindowManager().getDefaultDisplay().getRefreshRate(), source.d_display_refresh_rate, 0);
        assertEquals(Surface.ROTATION_0, source.d_display_rotation);
        assertEquals("0123456789abcdef", source.d_signature.toCharsString());
    }
}
