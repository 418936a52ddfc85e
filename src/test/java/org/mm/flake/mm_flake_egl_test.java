/*
 * Tests the EGL helpers without a real GL or EGL, using objects built by hand. Interface proxies
 * answer GL10 queries with a chosen renderer and texture limit, and the driver's preserve-context
 * rule is checked across GLES versions and renderers. A failing EGL10 makes every swap fail with a
 * chosen error code, and produce_surface is run with nothing initialised so its log lines can be
 * read through ShadowLog.
 */
package org.mm.flake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class mm_flake_egl_test {
    /**
     * Builds a proxy implementing only the given interface, routing every call to handler; the
     * cast holds because the proxy implements that one type.
     */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }

    /**
     * A GL10 that reports the renderer and a texture limit of 4096.
     */
    static GL10 gl(String renderer) {
        return fake(GL10.class, (p, method, args) -> {
            // Any glGetString call gets the renderer, whatever name is asked for.
            if ("glGetString".equals(method.getName())) {
                return renderer;
            }
            // glGetIntegerv writes 4096 into the first slot of its output array; every other call
            // returns null.
            if ("glGetIntegerv".equals(method.getName())) {
                ((int[]) args[1])[0] = 4096;
            }
            return null;
        });
    }

    static mm_flake_egl_driver driver(int gles_version) {
        mm_activity_source source = new mm_activity_source();
        // Only the required GLES version is set on the source; the driver reads it when deciding
        // the rule.
        source.d_req_gles_version = gles_version;
        mm_flake_egl_driver driver = new mm_flake_egl_driver();
        driver.init();
        driver.set_activity_source(source);
        return driver;
    }

    static boolean preserve(int gles_version, String renderer) {
        mm_flake_egl_driver driver = driver(gles_version);
        // One query with the given renderer is enough to settle the preserve flag.
        driver.query_driver_gl(gl(renderer));
        return driver.get_is_support_preserve_context();
    }

    @Test
    public void driver_rules_decide_whether_the_context_can_be_preserved() {
        // The same MSM7500 renderer is refused at the lower version and accepted at the higher
        // one, while Mali is accepted at the lower version and Adreno refused at the higher one,
        // so the rule depends on both.
        assertFalse(preserve(0x10000, "Q3Dimension MSM7500 rev2"));
        assertTrue(preserve(0x10000, "Mali-400"));
        assertFalse(preserve(0x20000, "Adreno (TM) 640"));
        assertTrue(preserve(0x20000, "Q3Dimension MSM7500 rev2"));

        mm_flake_egl_driver driver = driver(0x20000);
        driver.query_driver_gl(gl(null));
        // A null renderer is stored as the empty string.
        assertEquals("", driver.d_renderer);
        // a null renderer leaves the check open, so the next query decides
        driver.query_driver_gl(gl("Adreno 330"));
        assertFalse(driver.get_is_support_preserve_context());
        // The texture limit is the 4096 written by glGetIntegerv.
        assertEquals(4096, driver.get_max_texture_size());
    }

    /**
     * An EGL whose every swap fails with the error given. (Robolectric has no EGL of its own:
     * initialising EGLContext needs the platform's native EGL.)
     */
    static final class failing_egl implements EGL10 {
        /**
         * Returned by eglGetError after each failed call.
         */
        final int error;

        failing_egl(int error) {
            this.error = error;
        }

        public int eglGetError() { return error; }
        /**
         * Every swap fails, so the result of swap_buffers turns only on the error code.
         */
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglChooseConfig(EGLDisplay d, int[] a, EGLConfig[] c, int n, int[] m) { return false; }
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object o) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object o, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object o, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] m) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object o) { return null; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object o) { return false; }
    }

    static boolean swap_with_error(int error) {
        mm_flake_egl egl = new mm_flake_egl();
        egl.init();
        // Replaces the EGL set up by init, so only the failing swap is seen.
        egl.d_egl = new failing_egl(error);
        return egl.swap_buffers();
    }

    @Test
    public void swap_buffers_is_false_only_for_a_lost_context() {
        // Only a lost context makes swap_buffers return false; a bad native window or bad surface
        // still gives true.
        assertFalse(swap_with_error(EGL11.EGL_CONTEXT_LOST));
        assertTrue(swap_with_error(EGL10.EGL_BAD_NATIVE_WINDOW));
        assertTrue(swap_with_error(EGL10.EGL_BAD_SURFACE));
    }

    @Test
    public void produce_surface_refuses_without_a_display_and_context() {
        mm_flake_egl egl = new mm_flake_egl();
        egl.init();
        // With no EGL at all, the first call logs that EGL is not initialized.
        egl.produce_surface(null);
        egl.d_egl = new failing_egl(EGL10.EGL_BAD_DISPLAY);
        // With an EGL but no display and context, the second call logs that the context is not
        // initialized, and neither call creates a surface.
        egl.produce_surface(null);
        assertNull(egl.d_egl_surface);
        List<String> lines = ShadowLog.getLogsForTag("mm_flake_egl").stream().map(l -> l.msg).filter(m -> m.contains("not initialized")).toList();
        // Filtering on "not initialized" leaves exactly the two messages, in call order.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).contains("egl not initialized"));
        assertTrue(lines.get(1).contains("eglContext not initialized"));
    }
}
