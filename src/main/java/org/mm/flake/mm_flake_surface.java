/*
 * Connects an Android Activity to a native rendering surface. It owns a surface view, an edit text
 * and an input-method helper, places the two views in a ViewGroup, and forwards lifecycle, sizing,
 * text, key and touch events to native methods. Native work goes through d_flake_context: calls
 * that return a value post an mm_runnable_signal with post_runnable_internal_sync and read back
 * its value field, while notifications use post_runnable_internal_asyn. Soft-input and edit-text
 * changes go through post_runnable_external_asyn instead. set_flake_context must come before
 * native_attach or any forwarding method, and views exist only after an activity is set.
 */
package org.mm.flake;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

public class mm_flake_surface {

    private static final String TAG = mm_flake_surface.class.getSimpleName();
    
    /**
     * Native handle from native_alloc in native_attach, passed back to native_dealloc in
     * native_detach and then reset to 0, so 0 means no native instance is attached.
     */
    public long                     d_impl;
    public Activity                 d_activity;
    public ViewGroup                d_view_group;
    public mm_flake_context         d_flake_context;
    public mm_flake_surface_view    d_flake_surface_view;
    /**
     * Unlike the surface view and edit text, which are rebuilt for each activity, this helper is
     * created once in the constructor and lives until destroy.
     */
    public mm_flake_input_method     d_flake_input_method;
    public mm_flake_edit_text        d_flake_edit_text;

    /**
     * Every reference starts null except the input method, so views and context must be supplied
     * through the setters before use.
     */
    public mm_flake_surface() {
    	d_impl                  = 0;
    	d_activity              = null;
        d_view_group            = null;
    	d_flake_context         = null;
        d_flake_surface_view    = null;
        d_flake_edit_text       = null;
        d_flake_input_method    = new mm_flake_input_method();
    }

    /**
     * Initializes the input method first, because alloc_instance links it to this surface.
     * alloc_instance builds views only if an activity was already set, so calling init before
     * set_activity leaves the views null.
     */
    public void    init() {
       Log.i(TAG, TAG + " init succeed.");

        d_flake_input_method.init();
        alloc_instance();
    }

    /**
     * Tears down in reverse order of init: the views first, then the input method that refers back
     * to this surface.
     */
    public void    destroy() {
        dealloc_instance();
        d_flake_input_method.destroy();

        Log.i(TAG, TAG + " destroy succeed.");
    }

    /**
     * Swaps activities by destroying views built for the old one and building new ones; passing
     * null leaves both view fields null. Adding the views to a ViewGroup is left to
     * set_view_group, the only method here that calls addView or removeView.
     */
    public void    set_activity(Activity activity) {
        dealloc_instance();
        d_activity = activity;
        alloc_instance();
    }

    public Activity get_activity() {
        return d_activity;
    }


    
    /**
     * Guarded on d_activity because the views exist only if alloc_instance ran with a non-null
     * activity. The fields are nulled afterwards so getters do not return destroyed views.
     */
    public void    dealloc_instance() {
        if (d_activity != null) {
        	d_flake_surface_view.destroy();
        	d_flake_edit_text.destroy();
        	
        	d_flake_surface_view = null;
        	d_flake_edit_text = null;
        }
    }
    
    /**
     * Creates both views against the current activity and initializes them before wiring the back
     * references.
     */
    public void    alloc_instance() {
        if (d_activity != null) {
            d_flake_surface_view = new mm_flake_surface_view(d_activity);
            d_flake_edit_text = new mm_flake_edit_text(d_activity);
            
            d_flake_surface_view.init();
            d_flake_edit_text.init();

            // The edit text takes the parent's full width and only as much height as its content
            // needs.
            LayoutParams edittext_layout_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            d_flake_edit_text.setLayoutParams(edittext_layout_params);

            // Each helper gets a reference to this surface so it can route its events back through
            // the forwarding methods below.
            d_flake_surface_view.set_flake_surface(this);
            d_flake_input_method.set_flake_surface(this);
            d_flake_edit_text.set_flake_surface(this);
        }
    }

    /**
     * Detaches both views from the previous group before adding them to the new one, so a view is
     * never left in two parents. The edit text is added first, so the surface view gets the higher
     * child index and is drawn over it in default drawing order. Passing null only removes the
     * views. The views must already exist when a non-null group is given.
     */
    public void    set_view_group(ViewGroup view_group) {
        if (d_view_group != null) {
            d_view_group.removeView(d_flake_edit_text);
            d_view_group.removeView(d_flake_surface_view);
        }
        d_view_group = view_group;
        if (d_view_group != null) {
            d_view_group.addView(d_flake_edit_text);
            d_view_group.addView(d_flake_surface_view);
        }
    }

    public ViewGroup get_view_group() {
        return d_view_group;
    }
    
    public void    set_flake_context(mm_flake_context flake_context) {
    	d_flake_context = flake_context;
    }

	public mm_flake_context get_flake_context() {
		return d_flake_context;
	}

	public mm_flake_surface_view get_flake_surface_view() {
		return d_flake_surface_view;
	}

    public mm_flake_input_method get_flake_input_method() {
        return d_flake_input_method;
    }

    public mm_flake_edit_text get_flake_edit_text() {
        return d_flake_edit_text;
    }

    
    /**
     * Runs two blocking posts in order: the first allocates the native instance and hands its
     * handle back through the signal's value, and the second initializes it. native_init is not
     * posted until the handle is stored in d_impl.
     */
    public void   native_attach() {
            mm_runnable_signal runnable = new mm_runnable_signal() {
				@Override
				public void on_run() {
					this.value = native_alloc();
				}
            };
            d_flake_context.post_runnable_internal_sync(runnable);
            // The boxed Long is unboxed here, so a null value left by the native call would throw
            // NullPointerException.
            this.d_impl = (Long) runnable.value;
            
			runnable = new mm_runnable_signal() {
				@Override
				public void on_run() {
					native_init();
				}
            };
            this.d_flake_context.post_runnable_internal_sync(runnable);

            Log.i(TAG, TAG + " native_attach succeed this.d_impl = " + this.d_impl);
    }

    /**
     * Destroys the native instance before freeing it, and both posts block, so d_impl is only
     * cleared once native_dealloc has returned.
     */
    public void   native_detach() {
        mm_runnable_signal runnable = new mm_runnable_signal() {
        	@Override
            public void on_run() {
                native_destroy();
            }
        };
        this.d_flake_context.post_runnable_internal_sync(runnable);

        runnable = new mm_runnable_signal() {
        	@Override
            public void on_run() {
                native_dealloc((Long) this.value);
            }
        };
        // The handle is copied into the signal before posting because the anonymous runnable reads
        // it from value, not from d_impl.
        runnable.value = this.d_impl;
        this.d_flake_context.post_runnable_internal_sync(runnable);

        this.d_impl = 0;

        Log.i(TAG, TAG + " native_detach succeed.");
    }
    
    /**
     * Packs the key code and its Unicode character into a content object and queues it for native
     * code. KeyEvent.getUnicodeChar returns 0 when the key produces no character. The native call
     * is asynchronous, so the boolean returned comes only from mm_keyboard.handler_key_code, not
     * from native handling.
     */
    public boolean on_key_pressed_fire_native(int key_code, KeyEvent key_event) {
        
    	final mm_content_key content = new mm_content_key();
    	content.key = key_code;
    	content.text = key_event.getUnicodeChar();
    	this.on_key_pressed(content);
    	return mm_keyboard.handler_key_code(key_code, key_event);
    }
    
    /**
     * Mirror of the pressed path for key release; the returned boolean again comes only from
     * mm_keyboard.handler_key_code.
     */
    public boolean on_key_release_fire_native(int key_code, KeyEvent key_event) {
    	
    	final mm_content_key content = new mm_content_key();
    	content.key = key_code;
    	content.text = key_event.getUnicodeChar();
    	this.on_key_release(content);
    	return mm_keyboard.handler_key_code(key_code, key_event);
    }    
    
    public void show_soft_input() {
        this.d_flake_input_method.show_soft_input();
    }

    public void hide_soft_input() {
        this.d_flake_input_method.hide_soft_input();
    }

    /**
     * Writes four values into rect: left, bottom, width and height of the window's visible display
     * frame. rect needs at least four slots. For example, frame left 0, top 50, right 1080 and
     * bottom 1920 gives {0, 1920, 1080, 1870}.
     */
    public void surface_impl_rect(final double[] rect) {
        final Rect _display_frame_rect = new Rect();
        this.d_flake_surface_view.getWindowVisibleDisplayFrame(_display_frame_rect);
        rect[0] = _display_frame_rect.left;
        rect[1] = _display_frame_rect.bottom;
        rect[2] = _display_frame_rect.width();
        rect[3] = _display_frame_rect.height();
    }

    public void set_edit_text_single_line(boolean single_line) {
        this.d_flake_edit_text.setSingleLine(single_line);
    }

    /**
     * The width is truncated to an int, so 300.7 becomes 300. TextView.setTextSize(float) treats
     * the size as scaled pixels.
     */
    public void set_edit_text_context(float font_size, float width) {
        this.d_flake_edit_text.setWidth((int) width);
        this.d_flake_edit_text.setTextSize(font_size);
    }

    /**
     * The method_ wrappers do not run the work themselves. They queue it with
     * post_runnable_external_asyn and return at once.
     */
    public void method_show_soft_input() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                show_soft_input();
            }
        };
        this.d_flake_context.post_runnable_external_asyn(runnable);
    }

    public void method_hide_soft_input() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                hide_soft_input();
            }
        };
        this.d_flake_context.post_runnable_external_asyn(runnable);
    }

    /**
     * Returns before rect is filled: the runnable holds the same array and writes into it only
     * when it runs, so the caller must not read rect until then.
     */
    public void method_surface_impl_rect(final double[] rect) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                surface_impl_rect(rect);
            }
        };
        this.d_flake_context.post_runnable_external_asyn(runnable);
    }

    public void method_set_edit_text_single_line(final boolean single_line) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                set_edit_text_single_line(single_line);
            }
        };
        this.d_flake_context.post_runnable_external_asyn(runnable);
    }

    public void method_set_edit_text_context(final float font_size, final float width) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                set_edit_text_context(font_size, width);
            }
        };
        this.d_flake_context.post_runnable_external_asyn(runnable);
    }

    /**
     * Asynchronous, and the array is captured by reference, so any changes the caller makes before
     * the runnable runs are what native code sees.
     */
    public void set_window_size(final double[] size) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_set_window_size(size);
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * Blocks until the native getter has run, then casts whatever it stored in value.
     */
    public double[] get_window_size() {
        mm_runnable_signal runnable = new mm_runnable_signal() {
            @Override
            public void on_run() {
                this.value = native_get_window_size();
            }
        };
        this.d_flake_context.post_runnable_internal_sync(runnable);
        return (double[]) runnable.value;
    }

    /**
     * Same asynchronous pattern as set_window_size; the size array is read only when the runnable
     * runs.
     */
    public void set_canvas_size(final double[] size) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_set_canvas_size(size);
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * Blocking read, like get_window_size.
     */
    public double[] get_canvas_size() {
        mm_runnable_signal runnable = new mm_runnable_signal() {
            @Override
            public void on_run() {
                this.value = native_get_canvas_size();
            }
        };
        this.d_flake_context.post_runnable_internal_sync(runnable);
        return (double[]) runnable.value;
    }

    /**
     * Queued asynchronously, so an immediate get_frame_zoom_factor sees the new value only if both
     * posts run in submission order.
     */
    public void set_frame_zoom_factor(final double z) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_set_frame_zoom_factor(z);
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * The native double is boxed into value and unboxed here as Double.
     */
    public double get_frame_zoom_factor() {
        mm_runnable_signal runnable = new mm_runnable_signal() {
            @Override
            public void on_run() {
                this.value = native_get_frame_zoom_factor();
            }
        };
        this.d_flake_context.post_runnable_internal_sync(runnable);
        return (Double) runnable.value;
    }

    /**
     * The Surface is handed over asynchronously. The caller only queues the call and does not wait
     * for native code to take it.
     */
    public void set_surface_impl(final Surface _surface_impl) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_set_surface_impl(_surface_impl);
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * Blocking read of whatever Surface native code currently holds; the result may be null.
     */
    public Surface get_surface_impl() {
        mm_runnable_signal runnable = new mm_runnable_signal() {

            @Override
            public void on_run() {
                this.value = native_get_surface_impl();
            }

        };
        this.d_flake_context.post_runnable_internal_sync(runnable);
        return (Surface) runnable.value;

    }

    /**
     * Queued asynchronously; the name string is captured as passed.
     */
    public void set_render_window_name(final String _name) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                native_set_render_window_name(_name);
            }

        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * Blocking read cast to String from the signal's value.
     */
    public String get_render_window_name() {
        mm_runnable_signal runnable = new mm_runnable_signal() {

            @Override
            public void on_run() {
                this.value = native_get_render_window_name();
            }

        };
        this.d_flake_context.post_runnable_internal_sync(runnable);
        return (String) runnable.value;
    }

    /**
     * Size notifications are fire-and-forget, so the UI caller is never blocked by native work.
     */
    public void on_window_size_changed(final int w, final int h) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_on_window_size_changed(w, h);
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * Same asynchronous forwarding as on_window_size_changed, for canvas dimensions.
     */
    public void on_canvas_size_changed(final int w, final int h) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_on_canvas_size_changed(w, h);
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * Unlike on_set_content_text, this post blocks until the native call has returned, so the
     * caller can read content afterwards. The object travels through the signal's value, not
     * through a captured field.
     */
    public void on_get_content_text(final mm_content_text content) {
        mm_runnable_signal runnable =  new mm_runnable_signal() {
            @Override
            public void on_run() {
                native_on_get_content_text((mm_content_text) value);
            }
        };
        runnable.value = content;
        this.d_flake_context.post_runnable_internal_sync(runnable);
    }

    /**
     * Asynchronous, so content must not be changed by the caller until the runnable has run.
     */
    public void on_set_content_text(final mm_content_text content) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_on_set_content_text(content);
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * Queues the text for insertion and returns without waiting.
     */
    public void on_insert_text(final String _text) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_on_insert_text(_text);
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * Acquire and release are both queued asynchronously, so they reach native code in the order
     * posted, not at the moment of the call.
     */
    public void on_surface_impl_acquire() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_on_surface_impl_acquire();
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    public void on_surface_impl_release() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_on_surface_impl_release();
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * Background and foreground transitions are only queued; the caller does not wait for native
     * code to handle them.
     */
    public void on_enter_background() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_on_enter_background();
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    public void on_enter_foreground() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_on_enter_foreground();
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * Also reached from on_key_pressed_fire_native; the content object is read only when the
     * runnable runs.
     */
    public void on_key_pressed(final mm_content_key content) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_on_key_pressed(content);
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * Also reached from on_key_release_fire_native.
     */
    public void on_key_release(final mm_content_key content) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_on_key_release(content);
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * Each touch phase is forwarded asynchronously with the caller's set object. Reusing that
     * object for the next event before the runnable runs would change what native code reads.
     */
    public void on_touchs_began(final mm_content_touch_set content) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_on_touchs_began(content);
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    public void on_touchs_moved(final mm_content_touch_set content) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_on_touchs_moved(content);
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    public void on_touchs_ended(final mm_content_touch_set content) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_on_touchs_ended(content);
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * Cancellation is queued like the other touch phases.
     */
    public void on_touchs_cancel(final mm_content_touch_set content) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_on_touchs_cancel(content);
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * Queued asynchronously; the content object is passed by reference.
     */
    public void on_soft_input(final mm_content_input_method content) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_on_soft_input(content);
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * Queued asynchronously, like the key handlers.
     */
    public void on_surface_system_keys(final mm_content_key content) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_on_surface_system_keys(content);
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * Only queues a request to native code and returns at once.
     */
    public void on_invalidate() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_on_invalidate();
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * Asynchronous setter paired with the blocking getter below.
     */
    public void set_is_support_preserve_context(final boolean v) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_set_is_support_preserve_context(v);
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * The native boolean is boxed into value and unboxed here.
     */
    public boolean get_is_support_preserve_context() {
        mm_runnable_signal runnable = new mm_runnable_signal() {

            @Override
            public void on_run() {
                this.value = native_get_is_support_preserve_context();
            }

        };
        this.d_flake_context.post_runnable_internal_sync(runnable);
        return (Boolean) runnable.value;
    }

    /**
     * Asynchronous setter paired with the blocking getter below.
     */
    public void set_current_gl_context(final boolean v) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                native_set_current_gl_context(v);
            }
        };
        this.d_flake_context.post_runnable_internal_asyn(runnable);
    }

    /**
     * Blocking read whose Boolean is unboxed on return.
     */
    public boolean get_current_gl_context() {
        mm_runnable_signal runnable = new mm_runnable_signal() {

            @Override
            public void on_run() {
                this.value =native_get_current_gl_context();
            }

        };
        this.d_flake_context.post_runnable_internal_sync(runnable);
        return (Boolean) runnable.value;
    }

    /**
     * The wrappers above call these natives only from runnables posted through d_flake_context,
     * and native_alloc's result is what native_attach stores in d_impl.
     */
    public native long native_alloc();
    public native void native_dealloc(long impl);
    public native void native_init();
    public native void native_destroy();
    
    public native void native_set_window_size(double[] size);
    public native double[] native_get_window_size();
    public native void native_set_canvas_size(double[] size);
    public native double[] native_get_canvas_size();

    public native void native_set_frame_zoom_factor(double z);
    public native double native_get_frame_zoom_factor();

    public native void native_set_surface_impl(Surface _surface_impl);
    public native Surface native_get_surface_impl();

    public native void native_set_render_window_name(String _name);
    public native String native_get_render_window_name();

    public native void native_on_window_size_changed(int w, int h);
    public native void native_on_canvas_size_changed(int w, int h);
    public native double[] native_on_get_content_edit_text_world_pixel_rect();
    public native void native_on_get_content_text(mm_content_text content);
    public native void native_on_set_content_text(final mm_content_text content);
    public native void native_on_insert_text(String text);

    public native void native_on_surface_impl_acquire();
    public native void native_on_surface_impl_release();

    public native void native_on_enter_background();
    public native void native_on_enter_foreground();

    public native void native_on_key_pressed(mm_content_key content);
    public native void native_on_key_release(mm_content_key content);

    public native void native_on_touchs_began(mm_content_touch_set content);
    public native void native_on_touchs_moved(mm_content_touch_set content);
    public native void native_on_touchs_ended(mm_content_touch_set content);
    public native void native_on_touchs_cancel(mm_content_touch_set content);
    public native void native_on_soft_input(mm_content_input_method content);
    public native void native_on_surface_system_keys(final mm_content_key content);

    public native void native_on_invalidate();

    public native void native_set_is_support_preserve_context(boolean v);
    public native boolean native_get_is_support_preserve_context();

    public native void native_set_current_gl_context(boolean v);
    public native boolean native_get_current_gl_context();

}
