/*
 * Keeps one SensorEventListener per Android sensor type and forwards every reading to the flake
 * context as an mm_content_sensor. set_is_motion, get_is_motion and set_interval go through
 * get_sensor_instance, which creates and stores the listener the first time a type is seen. The
 * SensorManager is fetched lazily from the flake context's activity, so set_flake_context, with an
 * activity present, must come before the first call for any type. destroy unregisters every stored
 * listener.
 */
package org.mm.flake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;
import java.util.TreeMap;

public class mm_flake_manager_sensor {
	private static final String TAG = mm_flake_manager_sensor.class.getSimpleName();
	private mm_flake_context d_flake_context = null;
	private SensorManager d_sensor_manager = null;
	/**
	 * Entries are added by add_sensor and never removed here, so each type keeps one listener for
	 * the manager's life.
	 */
	public TreeMap<Integer,mm_flake_sensor> d_rbtree = new TreeMap<Integer,mm_flake_sensor>();
	/**
	 * d_is_motion records whether the listener is registered, so set_is_motion only registers or
	 * unregisters on a real change.
	 */
	static class mm_flake_sensor implements SensorEventListener{
		private mm_flake_manager_sensor d_manager = null;
		private Sensor d_sensor = null;
		private int d_is_motion = 0;
		private int d_sensor_type = 0;
		private float d_interval = 1.0f;
		
		public void init(){
			
		}
		public void destroy(){
			set_is_motion(0);
		}
		public void assign_manager(mm_flake_manager_sensor manager){
			d_manager = manager;
		}
		/**
		 * assign_manager must run first, because the default sensor is looked up through the
		 * manager's SensorManager.
		 */
		public void assign_type(int sensor_type){
			d_sensor_type = sensor_type;
			d_sensor = d_manager.d_sensor_manager.getDefaultSensor(d_sensor_type);
		}
		/**
		 * Any nonzero value registers with SENSOR_DELAY_GAME, so a rate from set_interval is
		 * replaced if motion is later turned off and on again.
		 */
		public void set_is_motion(int is_motion){
			if(d_is_motion!=is_motion){
				if(0==is_motion){
					disable();
				}else{
					enable();
				}
				d_is_motion = is_motion;
			}
		}
		public int get_is_motion(){
			return d_is_motion;
		}
		/**
		 * interval is in milliseconds and is multiplied by 1000 to microseconds, e.g. 20 ms
		 * becomes 20000 us; below API 11 the fixed game delay is used instead. The listener is
		 * registered, so it counts as on and disable and destroy unregister it.
		 */
		public void set_interval(long interval){
			// ms to us
			d_interval = interval;
			if(Build.VERSION.SDK_INT<11){
				d_manager.d_sensor_manager.registerListener(this, d_sensor, SensorManager.SENSOR_DELAY_GAME);
			}else{
				d_manager.d_sensor_manager.registerListener(this, d_sensor, (int)(1000*d_interval));
			}
			d_is_motion = 1;
		}
		public void disable(){
			d_manager.d_sensor_manager.unregisterListener(this);
		}
		public void enable(){
			d_manager.d_sensor_manager.registerListener(this, d_sensor, SensorManager.SENSOR_DELAY_GAME);
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
		@Override
		public void onSensorChanged(SensorEvent _event) {
			// Each event is tagged with the type this listener was built for and handed straight
			// to the flake context from the sensor callback.
			mm_content_sensor obj = new mm_content_sensor();
			obj.type = d_sensor_type;
			obj.accuracy = _event.accuracy;
			obj.sensor = d_sensor;
			obj.timestamp = _event.timestamp;
			obj.values = _event.values;
			
			d_manager.d_flake_context.on_sensor_changed(obj);
		}
	}
	public void init(){
		Log.i(TAG,TAG+" init succeed.");
	}
	public void destroy(){
		clear_sensor();
		Log.i(TAG,TAG+" destroy succeed.");
	}
	public void set_flake_context(mm_flake_context flake_context){
		d_flake_context = flake_context;
	}
	public void set_is_motion(int sensor_type,int is_motion){
		mm_flake_sensor sensor = get_sensor_instance(sensor_type);
		sensor.set_is_motion(is_motion);
	}
	public int get_is_motion(int sensor_type){
		mm_flake_sensor sensor = get_sensor_instance(sensor_type);
		return sensor.get_is_motion();
	}
	public void set_interval(int sensor_type,long interval){
		mm_flake_sensor sensor = get_sensor_instance(sensor_type);
		sensor.set_interval(interval);
	}
	/**
	 * An already stored type is returned as is, so repeated calls do not register twice or replace
	 * the listener.
	 */
	public mm_flake_sensor add_sensor(int sensor_type){
		mm_flake_sensor sensor = get_sensor(sensor_type);
		if(null==sensor){
			if(null==d_sensor_manager){
				d_sensor_manager = (SensorManager)d_flake_context.get_activity().getSystemService(Context.SENSOR_SERVICE);
			}
			sensor = new mm_flake_sensor();
			sensor.init();
			sensor.assign_manager(this);
			sensor.assign_type(sensor_type);
			d_rbtree.put(sensor_type, sensor);
		}
		return sensor;
	}
	/**
	 * destroy unregisters the listener, but it stays in d_rbtree, so a later call for the same
	 * type reuses it.
	 */
	public void rmv_sensor(int sensor_type){
		mm_flake_sensor sensor = get_sensor(sensor_type);
		if(null!=sensor){
			sensor.destroy();
		}
	}
	public mm_flake_sensor get_sensor(int sensor_type){
		return d_rbtree.get(sensor_type);
	}
	public mm_flake_sensor get_sensor_instance(int sensor_type){
		mm_flake_sensor obj = get_sensor(sensor_type);
		if(null==obj){
			obj = add_sensor(sensor_type);
		}
		return obj;
	}
	/**
	 * Unregisters each stored listener; the map keeps its entries.
	 */
	public void clear_sensor(){
		Iterator<mm_flake_sensor> ite = d_rbtree.values().iterator();
		while(ite.hasNext()){
			mm_flake_sensor obj = ite.next();
			obj.destroy();
		}
	}
}
