/*
 * A Runnable that advances one frame each time it runs. It updates the frame statistics, updates
 * the context and calls the context's timewait, then posts itself back onto the handler if motion
 * is still on. set_is_motion starts this chain by posting the looper and stops it by removing the
 * pending post. A run that is already in progress sees the cleared flag in post_asyn and does not
 * repost.
 */
package org.mm.flake;

import android.util.Log;

import org.mm.core.mm_frame_stats;

@SuppressWarnings("unused")
public class mm_flake_looper implements Runnable
{
	private static final String TAG = mm_flake_looper.class.getSimpleName();
	
	public mm_flake_context                                       d_flake_context                 = null;
	public mm_flake_handler                                       d_flake_handler                 = null;
	public boolean                                                d_is_motion                     = false;
	public mm_frame_stats                                         d_stats                         = new mm_frame_stats();

	public void init()
	{
		d_stats.init();

		Log.i(TAG, TAG+" init succeed.");
	}
	
	public void destroy()
	{
		d_stats.destroy();

		Log.i(TAG, TAG+" destroy succeed.");
	}

	public void set_flake_context(mm_flake_context _flake_context)
	{
		d_flake_context = _flake_context;
	}
	
	public mm_flake_context get_flake_context()
	{
		return d_flake_context;
	}
	
	public void set_flake_handler(mm_flake_handler _flake_handler)
	{
		d_flake_handler = _flake_handler;
	}
	
	public mm_flake_handler get_flake_handler()
	{
		return d_flake_handler;
	}
	
	public void set_is_motion(boolean _is_motion)
	{
		// Setting the same value again does nothing, so calling it with true twice does not post
		// the looper twice.
		if( d_is_motion != _is_motion )
		{
			// When motion turns off, the queued post is removed before the flag is cleared.
			if( d_is_motion )
				d_flake_handler.undo_asyn(this);

			d_is_motion = _is_motion;

			// When motion turns on, this first post starts the chain that run continues.
			if( d_is_motion )
				d_flake_handler.post_asyn(this);

		}
	}
	
	public boolean get_is_motion()
	{
		return d_is_motion;
	}
	
	/**
	 * The flag is checked at the end of each frame, so turning motion off stops the chain after
	 * the current run.
	 */
	public void  post_asyn()
	{
		if( d_is_motion )
			d_flake_handler.post_asyn(this);
	}
	
	// one frame per run; reposts itself while in motion
	@Override
    public void run()
    {
		d_stats.update();
		d_flake_context.on_update();
		d_flake_context.on_timewait();
		post_asyn();
    }
}
