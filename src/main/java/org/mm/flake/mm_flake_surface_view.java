/*
 * Bridges an Android SurfaceView to the engine's mm_flake_surface. Surface lifecycle callbacks
 * become acquire, resize and release calls, and touch events are repacked into
 * mm_content_touch_set objects and passed on by phase. Key events are handed over unchanged. init
 * registers this view as the holder's callback, and destroy removes it. Every handler dereferences
 * d_flake_surface without a check, so set_flake_surface has to run before any surface or input
 * event arrives.
 */
package org.mm.flake;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The engine's drawing surface: it forwards surface, touch and key events to its mm_flake_surface.
 */
public class mm_flake_surface_view extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String TAG = mm_flake_surface_view.class.getSimpleName();

	public mm_flake_surface d_flake_surface = null;

	public mm_flake_surface_view(Context context)
	{
		super(context);
	}

	public void init()
	{
		getHolder().addCallback(this);
		// Being focusable, also in touch mode, lets the view keep receiving onKeyDown and onKeyUp
		// after the user touches it.
		setFocusable(true);
		setFocusableInTouchMode(true);

		Log.i(TAG, TAG + " init succeed.");
	}

	public void destroy()
	{
		getHolder().removeCallback(this);

		Log.i(TAG, TAG + " destroy succeed.");
	}

	public void set_flake_surface(mm_flake_surface flake_surface)
	{
		d_flake_surface = flake_surface;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// The surface is stored before on_surface_impl_acquire so the acquire step can use it.
		d_flake_surface.set_surface_impl(holder.getSurface());
		d_flake_surface.on_surface_impl_acquire();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		d_flake_surface.on_window_size_changed(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		d_flake_surface.on_surface_impl_release();
	}

	/**
	 * The pointers of the event go into one touch set, with the phase of the event's action; for a
	 * pointer that goes down or up while others stay, the set holds only that pointer.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int phase;
		// Masking strips the pointer index bits, so POINTER_DOWN and POINTER_UP match whichever
		// finger caused them.
		int action = event.getActionMasked();
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			phase = mm_content_touch.touch_phase.TOUCH_BEGAN;
			break;
		case MotionEvent.ACTION_MOVE:
			phase = mm_content_touch.touch_phase.TOUCH_MOVED;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			phase = mm_content_touch.touch_phase.TOUCH_ENDED;
			break;
		case MotionEvent.ACTION_CANCEL:
			phase = mm_content_touch.touch_phase.TOUCH_CANCEL;
			break;
		default:
			// Actions outside these five, such as hover, are left to SurfaceView's own handling
			// and produce no touch set.
			return super.onTouchEvent(event);
		}

		boolean single = MotionEvent.ACTION_POINTER_DOWN == action || MotionEvent.ACTION_POINTER_UP == action;
		final mm_content_touch_set content = new mm_content_touch_set();
		content.size = single ? 1 : event.getPointerCount();
		content.touchs = new mm_content_touch[content.size];
		for (int n = 0; n < content.size; ++n)
		{
			// Example: with three fingers down, lifting the third gives ACTION_POINTER_UP with
			// action index 2, so the set has size 1 and touchs[0] is pointer index 2.
			int i = single ? event.getActionIndex() : n;
			mm_content_touch touch = new mm_content_touch();
			touch.motion_id = event.getPointerId(i);
			touch.abs_x = event.getX(i);
			touch.abs_y = event.getY(i);
			touch.force_value = event.getPressure(i);
			touch.size_value = event.getSize(i);
			touch.major_radius = event.getTouchMajor(i);
			touch.minor_radius = event.getTouchMinor(i);
			// Every touch in one set carries the event time of the whole event.
			touch.timestamp = event.getEventTime();
			touch.phase = phase;
			content.touchs[n] = touch;
		}

		switch (phase)
		{
		case mm_content_touch.touch_phase.TOUCH_BEGAN:
			d_flake_surface.on_touchs_began(content);
			break;
		case mm_content_touch.touch_phase.TOUCH_MOVED:
			d_flake_surface.on_touchs_moved(content);
			break;
		case mm_content_touch.touch_phase.TOUCH_ENDED:
			d_flake_surface.on_touchs_ended(content);
			break;
		// TOUCH_CANCEL is the only phase left here.
		default:
			d_flake_surface.on_touchs_cancel(content);
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int key_code, KeyEvent key_event)
	{
		// The returned flag tells Android whether the key was consumed; false lets it continue to
		// default handling.
		return d_flake_surface.on_key_pressed_fire_native(key_code, key_event);
	}

	@Override
	public boolean onKeyUp(int key_code, KeyEvent key_event)
	{
		return d_flake_surface.on_key_release_fire_native(key_code, key_event);
	}
}
