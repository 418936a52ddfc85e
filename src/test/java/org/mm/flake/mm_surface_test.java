/*
 * Robolectric tests drive the activity's main flake surface through its Android views and check
 * the lines the engine records, read back with engine(). The field initializers give each test a
 * fresh activity that is started, resumed and made visible, and end tears it down again. Surface
 * events come from calling the fake holder's callbacks with a proxy holder, while touches, keys
 * and soft input go through the surface view, the edit text and the InputMethodManager shadow.
 * Engine lines can arrive after the call that causes them, so tests wait for the last line they
 * expect and then compare the tail of the log taken from engine_since.
 */
package org.mm.flake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mm.core.mm_time_test_support.wait_for;
import static org.mm.flake.mm_flake_test_support.engine;
import static org.mm.flake.mm_flake_test_support.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class mm_surface_test {
    /**
     * JUnit builds a new instance per test, so this activity and the surface, view and edit text
     * read from it below belong to one test only; those three fields depend on this one being
     * initialized first.
     */
    ActivityController<mm_activity> controller = mm_flake_test_support.create().start().resume().visible();
    mm_flake_surface surface = mm_flake_test_support.context(controller).d_main_flake_surface;
    mm_flake_surface_view view = surface.d_flake_surface_view;
    mm_flake_edit_text edit = surface.d_flake_edit_text;
    Surface handed_over = new Surface(new SurfaceTexture(false));
    /**
     * The proxy answers getSurface with handed_over and returns null for every other SurfaceHolder
     * method, so any callback that needs another holder method gets null from it.
     */
    SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
            new Class<?>[] { SurfaceHolder.class }, (p, method, args) -> "getSurface".equals(method.getName()) ? handed_over : null);

    @After
    public void end() {
        // Drives the lifecycle back down after every test so that no activity outlives its test.
        controller.pause().stop().destroy();
    }

    /**
     * What the window does with a surface: each holder callback the view registered is called.
     */
    void surface_changed(int w, int h) {
        // Format 0 is passed for every call; only width and height vary between callers.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(holder, 0, w, h);
        }
    }

    /**
     * Returns whether the line showed up before wait_for gave up, which lets an assertion fail
     * instead of the test hanging.
     */
    static boolean arrived(String line) {
        return wait_for(() -> engine().contains(line));
    }

    /**
     * The log from the first occurrence of first to its end; if first was never recorded, indexOf
     * gives -1 and subList throws IndexOutOfBoundsException.
     */
    List<String> engine_since(String first) {
        List<String> lines = engine();
        return lines.subList(lines.indexOf(first), lines.size());
    }

    @Test
    public void surface_events_reach_the_engine() {
        mm_flake_frame_layout layout = controller.get().d_flake_frame_layout;
        // The edit text lies under the surface view in the frame layout, at child index 0 with the
        // view at 1.
        assertSame(edit, layout.getChildAt(0));
        assertSame(view, layout.getChildAt(1));
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        surface_changed(640, 480);
        // The surface is the one the proxy holder handed over, and the window size is the 640 by
        // 480 given to surfaceChanged.
        assertSame(handed_over, surface.get_surface_impl());
        assertArrayEquals(new double[] { 640, 480 }, surface.get_window_size(), 0);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        assertTrue(arrived("native_on_surface_impl_release"));
        // The acquire, size and release lines must come in this order and with nothing else
        // between them.
        assertEquals("[native_on_surface_impl_acquire, native_on_window_size_changed 640 480, native_on_surface_impl_release]",
                engine_since("native_on_surface_impl_acquire").toString());
    }

    /**
     * Builds an event with xy.length / 2 pointers; pointer i gets id i, position (xy[2i],
     * xy[2i+1]) and pressure 1, so an odd trailing value is dropped. For (10, 20, 30, 40) that
     * gives two pointers at (10, 20) and (30, 40), with event time 10 and precision 1.
     */
    static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; ++i) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        return MotionEvent.obtain(0, 10, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void one_and_two_finger_touches_reach_the_engine_in_order() {
        // Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP below refer to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20)));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 31, 41));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 5, 6));
        // In the expected lines each bracket reads id, x, y and then a number that is 0 on began,
        // 1 on moved, 2 on ended and 3 on cancel; the count in front is how many brackets follow.
        assertTrue(arrived("native_on_touchs_cancel 1 [0 5 6 3]"));
        // the second finger goes down and up alone
        assertEquals("[native_on_touchs_began 1 [0 10 20 0], native_on_touchs_began 1 [1 30 40 0], "
                + "native_on_touchs_moved 2 [0 11 21 1] [1 31 41 1], native_on_touchs_ended 1 [1 31 41 2], "
                + "native_on_touchs_ended 1 [0 11 21 2], native_on_touchs_cancel 1 [0 5 6 3]]",
                engine_since("native_on_touchs_began 1 [0 10 20 0]").toString());
    }

    @Test
    public void keys_reach_the_engine_and_system_keys_go_on_to_android() {
        // A is consumed on both down and up, while volume up returns false so Android goes on to
        // handle it; the engine still records it as key=24 with text=0, next to key=29 with
        // text=97 for A.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(arrived("native_on_key_pressed key=24 text=0"));
        assertEquals("[native_on_key_pressed key=29 text=97, native_on_key_release key=29 text=97, native_on_key_pressed key=24 text=0]",
                engine_since("native_on_key_pressed key=29 text=97").toString());
    }

    @Test
    public void back_in_the_edit_text_gives_focus_back_to_the_surface() {
        // Back pressed in the edit text must move focus to the surface view and hide the cursor.
        edit.requestFocus();
        edit.setCursorVisible(true);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(view.hasFocus());
        assertFalse(edit.isCursorVisible());
    }

    @Test
    public void soft_keyboard_edits_the_engine_text() {
        InputMethodManager imm = (InputMethodManager) controller.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The engine text is set to "hello" with cursor 3 and range l=1 to r=3, which the edit
        // text must show as selection start 1 and end 3 once the soft input is up.
        surface.on_insert_text("hello");
        mm_content_text selection = new mm_content_text();
        selection.c = 3;
        selection.l = 1;
        selection.r = 3;
        surface.on_set_content_text(selection);

        surface.method_show_soft_input();
        idle();
        assertEquals("hello", edit.getText().toString());
        assertEquals(1, edit.getSelectionStart());
        assertEquals(3, edit.getSelectionEnd());
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // Replacing "el" (1 to 3) with "XY Z" gives "hXY Zlo", and the cursor ends behind the
        // insert at 1 + 4 = 5. The engine gets the new text as an insert, and the count of 2 for
        // the key line matches the two removed characters.
        edit.getText().replace(1, 3, "XY Z");
        mm_content_text content = new mm_content_text();
        surface.on_get_content_text(content);
        assertEquals("hXY Zlo", content.t);
        assertEquals(5, content.c);
        assertEquals(2, engine_since("native_on_set_content_text c=3 l=1 r=3").stream()
                .filter(l -> l.equals("native_on_key_pressed key=14 text=8")).count());
        assertTrue(engine().contains("native_on_insert_text XY Z"));

        // Hiding the soft input hands focus back to the surface view and hides the cursor, the
        // same end state as back and IME done.
        surface.method_hide_soft_input();
        idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertTrue(view.hasFocus());
        assertFalse(edit.isCursorVisible());
    }

    @Test
    public void selection_changes_are_not_sent_while_the_edit_text_is_not_the_input_target() {
        // The text is set before the log size is taken, so only the selection change is measured,
        // and it must add no line while the edit text is not the input method target.
        edit.setText("abc");
        int before = engine().size();
        edit.setSelection(1, 2);
        assertFalse(edit.isInputMethodTarget());
        assertEquals(before, engine().size());
    }

    @Test
    public void ime_done_gives_focus_back_to_the_surface() {
        // Showing the soft input must first move focus into the edit text, so that IME done has
        // something to give back.
        surface.method_show_soft_input();
        idle();
        assertTrue(edit.hasFocus());
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(view.hasFocus());
        assertFalse(edit.isCursorVisible());
    }

    @Test
    public void a_smaller_visible_frame_is_sent_as_soft_input_and_lifts_the_surface() {
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        Display d = ShadowDisplay.getDefaultDisplay();
        int w = d.getWidth();
        int h = d.getHeight();
        // The engine first needs the full display size, so the test waits for that line before
        // shrinking the display.
        surface_changed(w, h);
        assertTrue(arrived("native_on_window_size_changed " + w + " " + h));

        // A display 200 pixels shorter stands for a keyboard 200 pixels high; on the next global
        // layout the view is lifted by exactly that amount and set back to 0 once the full height
        // returns.
        display.setHeight(h - 200);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(-200, view.getTranslationY(), 0);
        display.setHeight(h);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, view.getTranslationY(), 0);
        // Each of the two layouts must send one soft input line; with the display of height h,
        // extern reads [0 h w 200] with state 0 while the keyboard is up and [0 h w 0] with state
        // 1 once it is gone.
        assertTrue(wait_for(() -> 2 == engine().stream().filter(l -> l.startsWith("native_on_soft_input")).count()));
        // the screen keeps its size; the window shrinks by the keyboard's height, then grows back
        assertEquals("[native_on_soft_input screen=[0 0 " + w + " " + h + "] window=[0 " + (h - 200) + " " + w + " " + (h - 200)
                + "] extern=[0 " + h + " " + w + " 200] state=0, native_on_soft_input screen=[0 0 " + w + " " + h + "] window=[0 " + h
                + " " + w + " " + h + "] extern=[0 " + h + " " + w + " 0] state=1]",
                engine().stream().filter(l -> l.startsWith("native_on_soft_input")).toList().toString());
    }

    @Test
    public void edit_text_settings_from_the_engine_act_on_the_views() {
        double[] rect = new double[4];
        surface.method_set_edit_text_single_line(true);
        surface.method_set_edit_text_context(24f, 300f);
        // The rect is still zero right after the call and holds its values only after idle(), so
        // the surface fills the caller's array later, from work that idle() runs.
        surface.method_surface_impl_rect(rect);
        assertEquals(0, rect[2], 0);
        idle();
        // Single line sets max lines to 1, and the context call sets both min and max width to 300
        // and the text size to 24 times the scaled density.
        assertEquals(1, edit.getMaxLines());
        assertEquals(300, edit.getMaxWidth());
        assertEquals(300, edit.getMinWidth());
        assertEquals(24f * controller.get().getResources().getDisplayMetrics().scaledDensity, edit.getTextSize(), 0.01);
        Display d = ShadowDisplay.getDefaultDisplay();
        assertArrayEquals(new double[] { 0, d.getHeight(), d.getWidth(), d.getHeight() }, rect, 0);
    }
}
