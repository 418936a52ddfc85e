/*
 * Bridges screen orientation between the Android activity and the flake context using four codes,
 * 0 to 3, one per quarter turn. set_activity builds an OrientationEventListener that turns device
 * tilt into a code and hands it to the flake context. set_orientation and get_orientation
 * translate codes to and from ActivityInfo requests through the two lookup tables.
 * set_flake_context must come before set_activity, because the detector takes the context when it
 * is built.
 */
package org.mm.flake;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.OrientationEventListener;

import java.util.TreeMap;

public class mm_flake_manager_orientation {
	private static final String TAG = mm_flake_manager_orientation.class.getSimpleName();
	public mm_flake_context d_flake_context = null;
	public Activity d_activity = null;
	public mm_orientation_detector d_orientation_detector = null;
	/**
	 * Maps the Enum values to ActivityInfo screen orientations; const_orientation_java_to_native
	 * below is its exact inverse, so a change to one must be mirrored in the other.
	 */
	public static TreeMap<Integer, Integer> const_orientation_native_to_java = new TreeMap<Integer, Integer>(){
		private static final long serialVersionUID = 1L;
		{
			put(Enum.ORIENTATION_000, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			put(Enum.ORIENTATION_090, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			put(Enum.ORIENTATION_180, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			put(Enum.ORIENTATION_270, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
	};
	/**
	 * Used both to answer get_orientation and to turn the detector's quarter-turn screen
	 * orientation back into a code.
	 */
	public static TreeMap<Integer, Integer> const_orientation_java_to_native = new TreeMap<Integer, Integer>(){
		private static final long serialVersionUID = 1L;
		{
			put(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Enum.ORIENTATION_000);
			put(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Enum.ORIENTATION_090);
			put(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, Enum.ORIENTATION_180);
			put(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, Enum.ORIENTATION_270);
		}
	};
	/**
	 * The screen orientation of each quarter turn of the device, clockwise from upright.
	 */
	public static final int[] const_orientation_quarter = {
		ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
		ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
		ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
		ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
	};
	
	/**
	 * Codes exchanged with the flake context; they are the keys of
	 * const_orientation_native_to_java.
	 */
	public class Enum{
		public static final int ORIENTATION_000 				= 0;
		public static final int ORIENTATION_090 				= 1;
		public static final int ORIENTATION_180 				= 2;
		public static final int ORIENTATION_270 				= 3;
	}
	
	public class mm_orientation_detector extends OrientationEventListener{
		private mm_flake_context d_flake_context = null;
		public mm_orientation_detector(Context context) {
			super(context);
		}
		public void set_flake_context(mm_flake_context flake_context){
			d_flake_context = flake_context;
		}
		@Override
		public void onOrientationChanged(int orientation) {
			// The degrees turn to the screen orientation of the nearest quarter turn; a device lying
			// flat (ORIENTATION_UNKNOWN) sends nothing.
			Integer native_orientation = ORIENTATION_UNKNOWN == orientation ? null :
					const_orientation_java_to_native.get(const_orientation_quarter[(orientation + 45) / 90 % 4]);
			// Worked example: 100 degrees gives (100 + 45) / 90 = 1, REVERSE_LANDSCAPE, code
			// ORIENTATION_270; 350 gives 395 / 90 = 4, and % 4 folds it to 0, PORTRAIT, code
			// ORIENTATION_000. A content object is sent for every reading, even when the code is
			// unchanged.
			if(null!=native_orientation){
				mm_content_orientation obj = new mm_content_orientation();
				obj.orientation = native_orientation;
				d_flake_context.on_orientation_changed(obj);
			}
		}
		
	}
	
	public void init(){
		Log.i(TAG,TAG+" init succeed.");
	}
	public void destroy(){
		Log.i(TAG,TAG+" destroy succeed.");
	}
	public void set_flake_context(mm_flake_context flake_context){
		d_flake_context = flake_context;
	}
	
	/**
	 * The old detector is disabled and dropped before a new one is made, so two listeners never
	 * run at once. Passing null only stops detection.
	 */
	public void set_activity(Activity activity){
		if(null!=d_activity){
			d_orientation_detector.disable();
			d_orientation_detector = null;
		}
		d_activity = activity;
		if(null!=d_activity){
			d_orientation_detector = new mm_orientation_detector(d_activity);
			d_orientation_detector.set_flake_context(d_flake_context);
			d_orientation_detector.enable();
		}
	}
	public Activity get_activity(){
		return d_activity;
	}
	
	/**
	 * Codes other than 0 to 3 only log a warning; d_activity must already be set.
	 */
	public void set_orientation(int orientation){
		Integer java_orientation = const_orientation_native_to_java.get(orientation);
		if(null!=java_orientation){
			d_activity.setRequestedOrientation(java_orientation);
			Log.i(TAG,TAG+" set_orientation "+"java orientation:"+java_orientation);
		}else{
			Log.w(TAG,TAG+" set_orientation "+"c orientation:"+orientation+" invalid.");
		}
	}
	
	/**
	 * Any requested orientation outside the four in the table, such as an unspecified request,
	 * reports ORIENTATION_000.
	 */
	public int get_orientation(){
		int orientation = d_activity.getRequestedOrientation();
		Integer ret = const_orientation_java_to_native.get(orientation);
		if(null!=ret){
			orientation = ret;
		}else{
			orientation = Enum.ORIENTATION_000;
		}
		return orientation;
	}
}
