/*
 * Launches mm_activity under Robolectric and checks how it attaches and detaches the engine.
 * Nonzero d_impl handles on the activity, context and main surface mark an attached engine, and
 * zero marks a released one. The order of engine calls is read from the log lines under the
 * mm_engine tag, polling with wait_for where they come from the engine's own thread. Other tests
 * cover lifecycle forwarding, listener teardown, settings that pass through the internal thread,
 * and the device facts read by the activity source.
 */
package org.mm.flake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mm.core.mm_time_test_support.wait_for;
import static org.mm.flake.mm_flake_test_support.engine;
import static org.mm.flake.mm_flake_test_support.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Surface;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class mm_activity_test {
    /**
     * JUnit builds a new instance for each test, so every test gets its own freshly created
     * activity and context.
     */
    ActivityController<mm_activity> controller = mm_flake_test_support.create();
    mm_flake_context context = mm_flake_test_support.context(controller);

    @After
    public void end() {
        // Tests that already destroyed the activity leave d_impl at 0, and this check keeps them
        // from being destroyed a second time.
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
        // The getters must return the same handles that the objects hold.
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
        // lastIndexOf picks the final assembling step; the logger level must be the call made just
        // before it.
        assertEquals("native_assign_logger_level 7", lines.get(lines.lastIndexOf("native_assembled_context") - 1));
        assertTrue(lines.contains("native_assign_assets_root 1 " + activity.getApplicationInfo().sourceDir + " assets"));
        // The context is assembled before the engine is started.
        assertTrue(lines.indexOf("native_assembled_context") < lines.indexOf("native_start"));
        // Both lines come from the frame loop on mm_flake_thread, so they are polled for rather
        // than read once.
        assertTrue(wait_for(() -> engine().contains("native_on_update 1 on mm_flake_thread")
                && engine().contains("native_on_timewait 1 on mm_flake_thread")));
    }

    @Test
    public void resume_and_pause_reach_the_engine_in_order() {
        controller.start().resume().pause().resume();
        // Resume, pause and resume must arrive as foreground, background and foreground, in that
        // order; they come asynchronously, so the test waits for all three first.
        assertTrue(wait_for(() -> 3 == engine().stream().filter(l -> l.startsWith("native_on_enter_")).count()));
        assertEquals("[native_on_enter_foreground, native_on_enter_background, native_on_enter_foreground]",
                engine().stream().filter(l -> l.startsWith("native_on_enter_")).toList().toString());
    }

    @Test
    public void destroy_ends_the_engine_and_its_thread() {
        // Taken before destroy so its liveness can still be checked after the activity is gone.
        Thread internal = context.d_handler_internal.d_thread;
        mm_flake_activity flake_activity = controller.get().d_flake_frame_layout.d_flake_activity;
        controller.start().resume().pause().stop().destroy();
        List<String> lines = engine();
        // The engine is shut down, then joined, and only then is the context dismantled for the
        // last time.
        assertTrue(lines.indexOf("native_shutdown") < lines.indexOf("native_join"));
        assertTrue(lines.indexOf("native_join") < lines.lastIndexOf("native_dismantle_context"));
        assertEquals(0, context.d_impl);
        assertEquals(0, context.d_main_flake_surface.d_impl);
        assertEquals(0, flake_activity.d_impl);
        // The internal thread has ended by the time destroy returns.
        assertFalse(internal.isAlive());
    }

    @Test
    public void destroy_switches_every_platform_listener_off() {
        mm_activity activity = controller.get();
        // Fine location is granted first, since the location listener is registered only with that
        // permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // a device with an accelerometer, which the orientation detector listens to
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The orientation detector gets the activity, and with an accelerometer present it adds
        // the one sensor listener counted below.
        context.d_flake_manager_orientation.set_activity(activity);
        context.method_set_battery_is_motion(1);
        context.method_set_location_is_motion(1);
        context.method_set_signal_is_motion(1);
        // Registrations are posted to the UI thread; idle runs them before the counts are read.
        idle();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        assertEquals(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS, shadowOf(phone).getEventFlags());
        controller.start().resume().pause().stop().destroy();
        // After destroy the battery receiver, location listener, phone listener flags and sensor
        // listener must all be gone.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver instanceof mm_flake_manager_battery.mm_broadcast_receiver));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void settings_round_trip_through_the_internal_thread() {
        context.set_target_language("fr_FR");
        context.set_main_surface_window_size(800, 600);
        context.set_max_texture_size(4096);
        context.set_language_version(1.5f);
        // Each value read back equals the one set, after the round trip through the internal
        // thread.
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
        // The GLES version is read from the ActivityManager's device configuration.
        assertEquals(info.reqGlEsVersion, source.d_req_gles_version);
        assertEquals(activity.getWindowManager().getDefaultDisplay().getRefreshRate(), source.d_display_refresh_rate, 0);
        assertEquals(Surface.ROTATION_0, source.d_display_rotation);
        // The signature chars are those that mm_flake_test_support placed in the package info.
        assertEquals("0123456789abcdef", source.d_signature.toCharsString());

        // with external storage unavailable the external directories are left empty
        source.set_activity(org.robolectric.Robolectric.buildActivity(no_external_storage.class).create().get());
        // A null directory comes back as the empty string, not null, while the package name is
        // still read as before.
        assertEquals("", source.get_external_files_directory());
        assertEquals("", source.get_external_cache_directory());
        assertEquals("org.mm.flake.mm_cherry", source.get_package_name());
    }

    /**
     * Reports no external storage: both external directory calls return null.
     */
    public static class no_external_storage extends android.app.Activity {
        @Override
        public java.io.File getExternalFilesDir(String type) {
            return null;
        }

        @Override
        public java.io.File getExternalCacheDir() {
            return null;
        }
    }
}
