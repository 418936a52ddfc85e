/*
 * Counts frames and estimates frames per second from System.nanoTime readings in microseconds.
 * update_current records one frame at a given time, measuring the gap since the previous frame and
 * the age of the current window; once a window is longer than MM_USEC_PER_SEC it computes fps_last
 * and folds it into fps_avge. Without init both reference times are 0, so the first interval spans
 * the whole clock reading.
 */
package org.mm.core;

import android.util.Log;

public class mm_frame_stats {
	private final static String TAG = mm_frame_stats.class.getSimpleName();
	
	public long     timecode_usec_last;
	public long     timecode_usec_curr;
	public long     timecode_usec_frame;
	public int      frame_onesec;
	public long     frame_number;
	
	public double   timecode_usec_interval;
	public double   timecode_usec_frame_interval;
	
	public double   fps_avge;
	public double   fps_last;
	
	public mm_frame_stats(){
		timecode_usec_last           = 0;
		timecode_usec_curr           = 0;
		timecode_usec_frame          = 0;
		frame_onesec                 = 0;
		frame_number                 = 0;
		
		timecode_usec_interval       = 0;
		timecode_usec_frame_interval = 0;
		
		fps_avge                     = 0;
		fps_last                     = 0;
	}
	
	public void init(){
		timecode_usec_last           = 0;
		timecode_usec_curr           = 0;
		timecode_usec_frame          = 0;
		frame_onesec                 = 0;
		frame_number                 = 0;
		
		timecode_usec_interval       = 0;
		timecode_usec_frame_interval = 0;
		
		fps_avge                     = 0;
		fps_last                     = 0;
		
		// The first window starts at init, like timecode_usec_last.
		timecode_usec_last = System.nanoTime()/1000;
		timecode_usec_frame = timecode_usec_last;
	}
	
	public void destroy(){
		timecode_usec_last           = 0;
		timecode_usec_curr           = 0;
		timecode_usec_frame          = 0;
		frame_onesec                 = 0;
		frame_number                 = 0;
		
		timecode_usec_interval       = 0;
		timecode_usec_frame_interval = 0;
		
		fps_avge                     = 0;
		fps_last                     = 0;
	}
	
	public void update(){
		// Reads the clock once and passes it on; callers that already hold a timestamp, as each
		// timer unit does, call update_current directly.
		timecode_usec_curr = System.nanoTime()/1000;
		update_current(timecode_usec_curr);
	}
	
	public void update_current(long timecode_usec_curr){
		this.timecode_usec_curr = timecode_usec_curr;
		
		// interval is the gap since the previous frame; frame_interval is the age of the current
		// window.
		timecode_usec_interval       = (double)timecode_usec_curr - (double)timecode_usec_last;
	    timecode_usec_frame_interval = (double)timecode_usec_curr - (double)timecode_usec_frame;
		
	    frame_onesec++;
		frame_number++;
		
		// Closes the window: 31 frames over 1.05 times MM_USEC_PER_SEC give fps_last of about
		// 29.5.
		if (timecode_usec_frame_interval > mm_time.MM_USEC_PER_SEC){
			fps_last = frame_onesec / timecode_usec_frame_interval * mm_time.MM_USEC_PER_SEC;
			// fps_avge of 0 means no window has closed yet; after that each new window gets half
			// the weight, halving the pull of all older ones.
			if (0 == fps_avge){
				fps_avge = fps_last;
			}
			else{
				fps_avge = (fps_avge + fps_last) / 2;
			}
			timecode_usec_frame  = timecode_usec_curr;
			frame_onesec         = 0;
		}
		timecode_usec_last = timecode_usec_curr;
	}
	
	public void logger_average(String tag){
		// frame_interval is reset only by the next update, so this logs only just after an update
		// that closed a window.
		if (timecode_usec_frame_interval > mm_time.MM_USEC_PER_SEC)
		{
			Log.i(TAG, tag + " fps_avge " + fps_avge);
		}
	}
}
