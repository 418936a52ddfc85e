/*
 * Hosts one full-screen mm_flake_frame_layout and drives it from the Activity lifecycle. onCreate
 * configures the layout (application name, native library, canvas size, logical and display
 * frequencies, log level), then calls finish_launching and start before making it the content
 * view. onResume and onPause forward to enter_foreground and enter_background, and onDestroy tears
 * the layout down before the Activity itself is destroyed.
 */
package org.mm.flake;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import org.mm.core.mm_logger;

public class mm_activity extends Activity
{
	private static final String TAG = mm_activity.class.getSimpleName();
	
	public mm_flake_frame_layout d_flake_frame_layout = null;

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.i(TAG, TAG + " onCreate event begin.");
		
		// Both dimensions are MATCH_PARENT, so the layout fills the activity's content area.
		FrameLayout.LayoutParams framelayout_params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		d_flake_frame_layout = new mm_flake_frame_layout(this);
		d_flake_frame_layout.setLayoutParams(framelayout_params);
		
		d_flake_frame_layout.set_application_name("mm");
		d_flake_frame_layout.assign_native_lib("mm_native_impl");
		d_flake_frame_layout.set_main_surface_canvas_size(1920.0, 1080.0);
		d_flake_frame_layout.set_logical_frequency(20.0);
		d_flake_frame_layout.set_display_frequency(60.0);
		d_flake_frame_layout.assign_logger_level(mm_logger.MM_LOG_INFO);
		
		// Every setter above runs before finish_launching, and start follows it.
		d_flake_frame_layout.finish_launching();

		d_flake_frame_layout.start();

		setContentView(d_flake_frame_layout);
		
		Log.i(TAG, TAG + " onCreate event end.");

		Log.i(TAG, TAG + " init succeed.");
	}

	@Override
	protected void onStart()
    {
		super.onStart();
    	
		Log.i(TAG, TAG + " onStart event.");
    }
    
	@Override
	protected void onResume()
	{
		super.onResume();
		
		Log.i(TAG, TAG + " onResume event.");
		
		d_flake_frame_layout.enter_foreground();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		Log.i(TAG, TAG + " onPause event.");

		d_flake_frame_layout.enter_background();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		Log.i(TAG, TAG + " onStop event.");
	}

	@Override
	protected void onDestroy()
	{
		Log.i(TAG, TAG + " onDestroy event.");

		// shutdown, join and before_terminate run in that order, all ahead of super.onDestroy.
		d_flake_frame_layout.shutdown();
		
		d_flake_frame_layout.join();
		
		d_flake_frame_layout.before_terminate();
		
		super.onDestroy();

		Log.i(TAG, TAG + " destroy succeed.");
	}
}
