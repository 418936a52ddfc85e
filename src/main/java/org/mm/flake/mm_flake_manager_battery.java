/*
 * Forwards battery broadcasts to the flake context while motion is switched on. A receiver for the
 * changed, low and okay battery actions is registered with the current activity when motion is
 * nonzero. set_activity moves that registration from the old activity to the new one. onReceive
 * copies the intent's battery extras into a content object and hands it to the context through the
 * manager.
 */
package org.mm.flake;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

@SuppressWarnings("unused")
public class mm_flake_manager_battery
{
	private static final String TAG = mm_flake_manager_battery.class.getSimpleName();

	private mm_flake_context                                         d_flake_context                 = null;
	private Activity                                                 d_activity                      = null;
	private mm_broadcast_receiver                                    d_broadcast_receiver            = new mm_broadcast_receiver();
	/**
	 * Any nonzero value means battery updates are wanted.
	 */
	private int                                                      d_is_motion                     = 0;

	public void init()
	{
		d_broadcast_receiver.assign_manager(this);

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
		// The receiver is unregistered from the old activity before the activity is replaced.
		if(d_activity != null)
		{
			if(d_is_motion != 0)
				disable();

			d_activity = null;
		}

		d_activity = _activity;

		// The receiver is registered again only when the new activity is non-null and motion is
		// on. Passing null leaves it unregistered.
		if( (d_activity != null) && (d_is_motion != 0) )
			enable();

	}

	public Activity get_activity()
	{
		return d_activity;
	}

	public void set_is_motion(int _is_motion)
	{
		// enable or disable runs before the value is stored. Both use d_activity, so an activity
		// has to be set before motion changes.
		if(d_is_motion != _is_motion)
		{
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
		d_activity.unregisterReceiver(d_broadcast_receiver);
	}

	public void enable()
	{
		IntentFilter _intent_filter = new IntentFilter();
		_intent_filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		_intent_filter.addAction(Intent.ACTION_BATTERY_LOW);
		_intent_filter.addAction(Intent.ACTION_BATTERY_OKAY);

		d_activity.registerReceiver(d_broadcast_receiver, _intent_filter);
	}

	static class mm_broadcast_receiver extends BroadcastReceiver
	{
		private mm_flake_manager_battery                                d_flake_manager_battery = null;

		public mm_broadcast_receiver()
		{
		}

		public void assign_manager(mm_flake_manager_battery _manager)
		{
			d_flake_manager_battery = _manager;
		}

		@Override
		public void onReceive(Context _context, Intent _intent)
		{
			mm_content_battery _content = new mm_content_battery();
			_content.technology = _intent.getStringExtra("technology");
			// Each integer extra that is missing becomes -1. A missing technology string becomes
			// null.
			_content.voltage    = _intent.getIntExtra("voltage", -1);
			_content.health     = _intent.getIntExtra("health", -1);
			_content.level      = _intent.getIntExtra("level", -1);
			_content.scale      = _intent.getIntExtra("scale", -1);
			_content.pluged     = _intent.getIntExtra("plugged", -1);
			_content.status     = _intent.getIntExtra("status", -1);
			_content.temperature= _intent.getIntExtra("temperature", -1);

			// The context is reached through the manager that init assigned, so init has to run
			// before any broadcast arrives.
			d_flake_manager_battery.d_flake_context.on_battery_changed(_content);
		}
	}
}
