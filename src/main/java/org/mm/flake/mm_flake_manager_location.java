/*
 * Sends GPS location fixes to the flake context while motion is switched on. set_activity looks up
 * the LocationManager and moves the update request to the new activity. enable asks for GPS
 * updates at the stored minimum time and distance, and disable removes them. Fixes from the
 * listener, from the provider becoming enabled and from synchronization_immediately all pass
 * through location_event. location_event skips a null fix and otherwise copies the fix into a
 * content object for the context.
 */
package org.mm.flake;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

@SuppressWarnings("unused")
public class mm_flake_manager_location
{
	private static final String TAG = mm_flake_manager_location.class.getSimpleName();

	private LocationManager                                          d_location_manager              = null;
	private mm_flake_context                                         d_flake_context                 = null;
	private Activity                                                 d_activity                      = null;
	private mm_location_listener                                     d_location_listener             = new mm_location_listener();
	private int                                                      d_is_motion                     = 0;
	/**
	 * The minimum time is in milliseconds, so 5 * 1000 is 5 seconds. The minimum distance of 8 is
	 * in meters.
	 */
	private long                                                     d_min_time                      = 5 * 1000;
	private float                                                    d_min_distance                  = 8;

	public void init()
	{
		d_location_listener.assign_manager(this);

		Log.i(TAG, TAG+" init succeed.");
	}

	public void destroy()
	{
		Log.i(TAG, TAG+" destroy succeed.");
	}

	public void set_flake_context(mm_flake_context _flake_context)
	{
		d_flake_context = _flake_context;
	}

	public void set_activity(Activity _activity)
	{
		if(d_activity != null)
		{
			if(d_is_motion != 0)
				disable();

			d_activity = null;
		}

		d_activity = _activity;

		if( d_activity != null)
		{
			// The manager is looked up again for each non-null activity. It stays set after
			// set_activity(null), so disable can still use it.
			d_location_manager = (LocationManager)d_activity.getSystemService(Context.LOCATION_SERVICE);

			if( d_is_motion != 0 )
				enable();
		}
	}

	public void set_is_motion(int _is_motion)
	{
		if(d_is_motion != _is_motion)
		{
			// Both branches use d_location_manager, so a non-null activity must have been set
			// before motion changes.
			if(_is_motion == 0)
				disable();
			else
				enable();

			d_is_motion = _is_motion;
		}
	}

	public int get_is_motion()
	{
		return d_is_motion;
	}

	public void disable()
	{
		d_location_manager.removeUpdates(d_location_listener);
	}

	public void enable()
	{
		d_location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, d_min_time, d_min_distance, d_location_listener);
	}

	/**
	 * A new minimum time or distance takes effect only at the next enable.
	 */
	public void set_min_time(long _min_time)
	{
		d_min_time = _min_time;
	}

	public long get_min_time()
	{
		return d_min_time;
	}

	public void set_min_distance(float _min_distance)
	{
		d_min_distance = _min_distance;
	}

	public float get_min_distance()
	{
		return d_min_distance;
	}

	public void synchronization_immediately()
	{
		// getLastKnownLocation can return null, and location_event then does nothing.
		Location location = d_location_manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		location_event(location);
	}

	public void location_event(Location _location)
	{
		// A null fix is ignored, so the context never receives an empty location.
		if(_location != null)
		{
			mm_content_location   _content = new mm_content_location();
			_content.accuracy  = _location.getAccuracy();
			_content.latitude  = _location.getLatitude();
			_content.longitude = _location.getLongitude();
			_content.altitude  = _location.getAltitude();
			_content.timestamp = _location.getTime();

			d_flake_context.on_location_changed(_content);
		}
	}

	static class mm_location_listener implements LocationListener
	{
		public mm_flake_manager_location d_flake_manager_location = null;

		public void assign_manager(mm_flake_manager_location _manager)
		{
			d_flake_manager_location = _manager;
		}

		@Override
		public void onLocationChanged(Location _location)
		{
			d_flake_manager_location.location_event(_location);
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			// When a provider is enabled, its last known fix is pushed to the context right away.
			// Disabled providers and status changes are ignored.
			Location location = d_flake_manager_location.d_location_manager.getLastKnownLocation(provider);
			d_flake_manager_location.location_event(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	}
}
