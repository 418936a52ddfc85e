/*
 * Wraps a native context and gives Java code one object to drive it. The native handle is kept in
 * d_impl, next to Java-side device managers, a main surface, a looper and two handlers. Calls that
 * reach native code are wrapped in runnables and posted to the internal handler thread. They are
 * either queued and left, or posted through an mm_runnable_signal whose value field carries the
 * result back to a blocked caller. Calls to the battery, location, sensor, signal and orientation
 * managers go through method_* wrappers that post to the external handler instead. init must run
 * first, because it attaches the external handler and gives the looper the internal handler.
 * d_state is written by the lifecycle calls and read by timer_timewake.
 */
package org.mm.flake;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;
import android.view.ViewGroup;

import java.util.Locale;

import org.mm.core.mm_logger;
import org.mm.core.mm_thread;

public class mm_flake_context
{
	/**
	 * Log tag and message prefix for the init, destroy, native_attach and native_detach log lines.
	 */
	static private final String TAG = mm_flake_context.class.getSimpleName();
	
	/**
	 * Native context handle. It stays 0 until native_attach stores what native_alloc returned, and
	 * native_detach sets it back to 0 only after native_dealloc has run with the old value.
	 */
	public long  							d_impl = 0;
	/**
	 * Set only through set_activity. terminate_process calls finish() on it with no null check, so
	 * an activity must be assigned before that runs.
	 */
	public Activity							d_activity = null;
	public ViewGroup						d_view_group = null;
	/**
	 * Held only as a Java reference. Native code gets just its d_impl handle, through
	 * assign_flake_activity.
	 */
	public mm_flake_activity				d_flake_activity = null;
	/**
	 * Each member from here down to d_handler_internal is created with the context. init() calls
	 * init on every one of them, and destroy() calls destroy on every one.
	 */
	public mm_activity_source 				d_activity_source = new mm_activity_source();
	public mm_flake_manager_battery			d_flake_manager_battery = new mm_flake_manager_battery();
	public mm_flake_manager_location		d_flake_manager_location = new mm_flake_manager_location();
	public mm_flake_manager_sensor			d_flake_manager_sensor = new mm_flake_manager_sensor();	
	public mm_flake_manager_signal			d_flake_manager_signal = new mm_flake_manager_signal();
	public mm_flake_manager_orientation		d_flake_manager_orientation = new mm_flake_manager_orientation();
	public mm_flake_surface					d_main_flake_surface = new mm_flake_surface();		
	public mm_flake_looper					d_flake_looper = new mm_flake_looper();	
	/**
	 * Attached by init to the thread that calls init. Every method_* wrapper posts through this
	 * handler, directly or through post_runnable_external_sync.
	 */
	public mm_flake_handler					d_handler_external = new mm_flake_handler();
	/**
	 * Runs the native_* calls posted by the internal post methods. Its handler is also given to
	 * the looper, so both share one target.
	 */
	public mm_flake_thread					d_handler_internal = new mm_flake_thread();		
	/**
	 * Holds mm_thread.ts_closed, ts_motion or ts_finish. init, destroy, start, interrupt and
	 * shutdown write it. timer_timewake is the only reader, and it acts only on ts_motion.
	 */
	public int 								d_state = mm_thread.ts_closed;									
		
	public mm_flake_context(){}
	
	/**
	 * Every member is initialized before any of them receives this context through
	 * set_flake_context. The activity source and the two handlers get no back reference here. The
	 * state starts as ts_closed, so timer_timewake does nothing until start runs.
	 */
	public void init()
	{
		d_activity_source.init();
		d_flake_manager_battery.init();
		d_flake_manager_location.init();
		d_flake_manager_sensor.init();
		d_flake_manager_signal.init();
		d_flake_manager_orientation.init();
		d_main_flake_surface.init();
		d_flake_looper.init();
		d_handler_external.init();
		d_handler_internal.init();
		d_state = mm_thread.ts_closed;
	
		d_flake_manager_battery.set_flake_context(this);
		d_flake_manager_location.set_flake_context(this);
		d_flake_manager_sensor.set_flake_context(this);
		d_flake_manager_signal.set_flake_context(this);
		d_flake_manager_orientation.set_flake_context(this);
		d_main_flake_surface.set_flake_context(this);
		d_flake_looper.set_flake_context(this);
		
		// Binds the external handler to whichever thread runs init. Later method_* calls post to
		// this handler no matter which thread calls them.
		d_handler_external.attach_current_thread();
		// The looper gets the internal thread's handler, which is the same one
		// post_runnable_internal_sync hands to its runnables.
		d_flake_looper.set_flake_handler(d_handler_internal.get_flake_handler());
		
		Log.i(TAG, TAG + " init succeed.");
	}
	/**
	 * Tears members down in roughly the reverse of init. The external handler is detached before
	 * it is destroyed, the handlers go before the looper and surface, and the activity source goes
	 * last. The state is reset to ts_closed so timer_timewake stops calling native code.
	 */
	public void destroy()
	{		
		// Repeats the same handler assignment that init made. The looper still points at the
		// internal handler while that handler is destroyed on the next lines.
		d_flake_looper.set_flake_handler(d_handler_internal.get_flake_handler());
		d_handler_external.detach_current_thread();		
		d_handler_internal.destroy();
		d_handler_external.destroy();		
		d_flake_looper.destroy();
		d_main_flake_surface.destroy();
		d_flake_manager_battery.destroy();
		d_flake_manager_location.destroy();
		d_flake_manager_sensor.destroy();
		d_flake_manager_signal.destroy();		
		d_flake_manager_orientation.destroy();		
		d_activity_source.destroy();
		d_state = mm_thread.ts_closed;
		
		Log.i(TAG, TAG + " destroy succeed.");
	}
	/**
	 * Chooses the next state from the current one. After a shutdown left ts_finish, the state
	 * becomes ts_closed. In every other case it becomes ts_motion. For example, init gives
	 * ts_closed and start then gives ts_motion, while shutdown gives ts_finish and a later start
	 * gives ts_closed, which keeps timer_timewake idle.
	 */
	public void start()
	{
		d_state = mm_thread.ts_finish == d_state ? mm_thread.ts_closed : mm_thread.ts_motion;
		// The internal thread is started before native_start is posted to it. The looper is then
		// marked in motion without waiting for native_start to run.
		d_handler_internal.start();
		
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{				
				native_start();
			}
		};
		post_runnable_internal_asyn(__runnable);
		d_flake_looper.set_is_motion(true);
	}
	/**
	 * The state drops to ts_closed first, so timer_timewake stops calling native code at once.
	 * native_interrupt is queued on the internal handler before the internal thread itself is
	 * interrupted.
	 */
	public void interrupt()
	{
		d_state = mm_thread.ts_closed;
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_interrupt();				
			}
		};
		post_runnable_internal_asyn(__runnable);
		d_handler_internal.interrupt();
	}	
	/**
	 * The state is set to ts_finish before posting, so the timer_timewake inside
	 * post_runnable_internal_sync makes no native call. Because the post is synchronous,
	 * native_shutdown has finished on the internal thread before d_handler_internal.shutdown()
	 * runs.
	 */
	public void shutdown()
	{
		d_state = mm_thread.ts_finish;
		
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{
				native_shutdown();
			}
		};
		post_runnable_internal_sync(__runnable);
		
		d_handler_internal.shutdown();
	}
	/**
	 * The looper leaves motion first. native_join is then run synchronously on the internal thread
	 * before the caller joins that thread. d_state is not changed here, so a join while in
	 * ts_motion still triggers native_on_timewake through the synchronous post.
	 */
	public void join()
	{		
		d_flake_looper.set_is_motion(false);
		
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{
				native_join();
			}
		};
		post_runnable_internal_sync(__runnable);
		
		d_handler_internal.join();
	}
	/**
	 * Calls native_on_timewake directly on the calling thread, without posting. It does so only
	 * while the state is ts_motion and does nothing in ts_closed or ts_finish.
	 * post_runnable_internal_sync calls it between posting and waiting.
	 */
	public void timer_timewake()
	{
		if(mm_thread.ts_motion == d_state)
		{
			native_on_timewake();
		}
	}
	/**
	 * Passes the activity to the members that need one: the activity source, the main surface,
	 * and the battery, location, signal and orientation managers. The sensor manager takes its
	 * SensorManager from get_activity() when a sensor is first used.
	 */
	public void set_activity(Activity activity)
	{
		d_activity = activity;
		d_activity_source.set_activity(d_activity);
		d_main_flake_surface.set_activity(d_activity);
		d_flake_manager_battery.set_activity(d_activity);
		d_flake_manager_location.set_activity(d_activity);
		d_flake_manager_signal.set_activity(d_activity);
		d_flake_manager_orientation.set_activity(d_activity);
	}
	public Activity get_activity()
	{
		return d_activity;
	}
	public void set_view_group(ViewGroup view_group)
	{
		d_view_group = view_group;
		d_main_flake_surface.set_view_group(d_view_group);
	}
	public ViewGroup get_view_group()
	{
		return d_view_group;
	}
	/**
	 * Queues the runnable on the external handler and returns without waiting for it to run.
	 */
	public void post_runnable_external_asyn(Runnable runnable)
	{
		d_handler_external.post_asyn(runnable);
	}
	/**
	 * Gives the runnable the external handler itself, prepares its signal, posts it, then waits on
	 * the signal. Every caller reads runnable.value straight after this returns, so callers rely
	 * on the wait ending only after on_run has stored the value.
	 */
	public void post_runnable_external_sync(mm_runnable_signal runnable)
	{
		runnable.set_flake_handler(d_handler_external);
		runnable.post_sync_event_signal();
		runnable.post_asyn();
		runnable.post_sync_await_signal();
	}
	/**
	 * Queues the runnable on the internal handler and returns at once. The native call it wraps
	 * has not run yet when this returns.
	 */
	public void post_runnable_internal_asyn(Runnable runnable)
	{
		d_handler_internal.post_asyn(runnable);
	}
	/**
	 * Same post-and-wait order as the external form, but it uses the internal thread's handler. It
	 * also calls timer_timewake after posting and before waiting, so native_on_timewake runs on
	 * the caller's thread while the state is ts_motion.
	 */
	public void post_runnable_internal_sync(mm_runnable_signal runnable)
	{
		runnable.set_flake_handler(d_handler_internal.get_flake_handler());
		runnable.post_sync_event_signal();
		runnable.post_asyn();	
		timer_timewake();
		runnable.post_sync_await_signal();
	}		
	/**
	 * Only forwards to the looper. start and join also change this flag.
	 */
	public void set_timer_is_motion(boolean is_motion)
	{
		d_flake_looper.set_is_motion(is_motion);
	}
	public boolean get_timer_is_motion()
	{
		return d_flake_looper.get_is_motion();
	}
	/**
	 * Delegates to on_enter_background, which posts the native notification asynchronously, so
	 * this returns before native code sees it.
	 */
	public void enter_background()
	{
		on_enter_background();
	}
	public void enter_foreground()
	{
		on_enter_foreground();
	}
	/**
	 * Makes two synchronous posts in order: native_alloc, then native_init. d_impl is unboxed from
	 * the first result and stored before init is posted. Only then is the main surface attached.
	 * Its handle is passed to native code asynchronously, so this method does not wait for that
	 * last call.
	 */
	public void native_attach()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{
				this.value = native_alloc();
			}
		};
		post_runnable_internal_sync(__runnable);
		// The Long cast unboxes the value that on_run stored from native_alloc.
		d_impl = (Long)__runnable.value;
		
		mm_runnable_signal __runnable_init = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{
				native_init();
			}
		};
		post_runnable_internal_sync(__runnable_init);
		
		d_main_flake_surface.native_attach();
		set_main_flake_surface(d_main_flake_surface.d_impl);		
		
		Log.i(TAG, TAG + " native_attach succeed this.d_impl = " + d_impl);
	}
	/**
	 * Undoes native_attach in reverse. The surface is detached first, and its d_impl as left by
	 * its native_detach is passed on asynchronously. Then native_destroy and native_dealloc run
	 * synchronously. d_impl is cleared only after the dealloc post has returned.
	 */
	public void native_detach()
	{
		d_main_flake_surface.native_detach();
		set_main_flake_surface(d_main_flake_surface.d_impl);
		
		mm_runnable_signal __runnable_destroy = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{
				native_destroy();
			}
		};
		post_runnable_internal_sync(__runnable_destroy);
		
		mm_runnable_signal __runnable_dealloc = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{
				native_dealloc((Long) this.value);
			}
		};
		// The handle travels in the runnable's value field, set before posting. on_run reads it
		// back from there and casts it to Long.
		__runnable_dealloc.value = d_impl;
		post_runnable_internal_sync(__runnable_dealloc);
		
		d_impl = 0;
		Log.i(TAG, TAG + " native_detach succeed.");
	}
	/**
	 * Passing null clears the Java reference but sends nothing to native code, so the native side
	 * keeps whatever activity handle it was given before.
	 */
	public void assign_flake_activity(mm_flake_activity flake_activity)
	{
		d_flake_activity = flake_activity;
		if(null != d_flake_activity)
		{
			set_flake_activity(d_flake_activity.d_impl);
		}
	}
	/**
	 * Queues the default settings on the internal handler in call order and returns before any of
	 * them run. The getters on d_activity_source run here on the caller's thread, and that source
	 * receives its activity only through set_activity.
	 */
	public void set_default_config()
	{
		assign_logger_path("");
		assign_logger_level(mm_logger.MM_LOG_INFO);
		assign_logger_is_console(1);
		assign_logger_is_immediately(1);
		// The asset manager object is read from the activity source and passed on as is. The
		// native setter receives the object, not a path.
		set_asset_manager(d_activity_source.get_asset_manager());
		set_root_resources_path("");	
		set_shader_cache_folder(d_activity_source.get_shader_cache_folder());
		set_internal_files_directory(d_activity_source.get_internal_files_directory());
		set_internal_cache_directory(d_activity_source.get_internal_cache_directory());
		set_external_files_directory(d_activity_source.get_external_files_directory());
		set_external_cache_directory(d_activity_source.get_external_cache_directory());
		set_package_name(d_activity_source.get_package_name());
		// Goes through set_assets_source, which posts assign_assets_root with type
		// file_assets_type_source.
		set_assets_source(d_activity_source.get_assets_source());
		set_render_system_name("OpenGL ES 2.x Rendering Subsystem");
		// Logical and display rates are set separately, here 30.0 and 60.0, each through its own
		// asynchronous post.
		set_logical_frequency(30.0);
		set_display_frequency(60.0);
		set_main_surface_frame_zoom_factor(1);
		set_main_surface_render_window_name("mm");
	}
	/**
	 * Registers the source as the assets root with type file_assets_type_source and base "assets".
	 */
	public void set_assets_source(String assets)
	{
		assign_assets_root(mm_file_context.mm_file_assets_type.file_assets_type_source, assets, "assets");
	}
	/**
	 * Every method_set_* wrapper posts the matching direct setter to the external handler and does
	 * not wait. Every method_get_* wrapper waits on the external handler and unboxes the value its
	 * runnable stored.
	 */
	public void method_set_battery_is_motion(final int is_motion)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				set_battery_is_motion(is_motion);
			}
		};
		post_runnable_external_asyn(runnable);
	}
	/**
	 * Blocks until get_battery_is_motion has run through the external handler, then unboxes the
	 * Integer it stored.
	 */
	public int method_get_battery_is_motion()
	{
		mm_runnable_signal runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{
				this.value = get_battery_is_motion();
			}
		};
		post_runnable_external_sync(runnable);
		
		return (Integer)runnable.value;
	}
	/**
	 * Same asynchronous pattern as the battery flag, aimed at the location manager.
	 */
	public void method_set_location_is_motion(final int is_motion)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				set_location_is_motion(is_motion);
			}
		};
		post_runnable_external_asyn(runnable);
	}
	public int method_get_location_is_motion()
	{
		mm_runnable_signal runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{
				this.value = get_location_is_motion();				
			}
		};
		post_runnable_external_sync(runnable);		
		return (Integer)runnable.value;
	}
	/**
	 * min_time is captured as a final long and handed unchanged to the location manager when the
	 * runnable runs.
	 */
	public void method_set_location_min_time(final long min_time)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				set_location_min_time(min_time);				
			}
		};
		post_runnable_external_asyn(runnable);
	}
	/**
	 * Unboxed as Long, which matches the long returned by get_location_min_time.
	 */
	public long method_get_location_min_time()
	{
		mm_runnable_signal runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{
				this.value = get_location_min_time();
			}
		};
		post_runnable_external_sync(runnable);
		
		return (Long)runnable.value;
	}
	/**
	 * min_distance is passed as a float, and the getter below unboxes it as Float.
	 */
	public void method_set_location_min_distance(final float min_distance)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				set_location_min_distance(min_distance);
			}
		};
		post_runnable_external_asyn(runnable);
	}
	public float method_get_location_min_distance()
	{
		mm_runnable_signal runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{
				this.value = get_location_min_distance();
			}
		};
		post_runnable_external_sync(runnable);
		
		return (Float)runnable.value;
	}
	/**
	 * Asks the location manager to synchronize through the external handler, and the caller does
	 * not wait for it to finish.
	 */
	public void method_location_synchronization_immediately()
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				location_synchronization_immediately();
			}
		};
		post_runnable_external_asyn(runnable);
	}
	/**
	 * type picks the sensor and is passed unchanged to the sensor manager together with the motion
	 * flag.
	 */
	public void method_set_sensor_is_motion(final int type,final int motion)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				set_sensor_is_motion(type,motion);				
			}
		};
		post_runnable_external_asyn(runnable);
	}	
	/**
	 * Reads the flag for the one sensor type given. The type is captured in the runnable, which
	 * waits on the external handler.
	 */
	public int method_get_sensor_is_motion(final int type)
	{
		mm_runnable_signal runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{
				this.value = get_sensor_is_motion(type);				
			}
		};
		post_runnable_external_sync(runnable);
		
		return (Integer)runnable.value;
	}
	/**
	 * Same asynchronous pattern for the signal manager's motion flag.
	 */
	public void method_set_signal_is_motion(final int is_motion)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				set_signal_is_motion(is_motion);
			}
		};
		post_runnable_external_asyn(runnable);
	}
	public int method_get_signal_is_motion()
	{
		mm_runnable_signal runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{
				this.value = get_signal_is_motion();
			}
		};
		post_runnable_external_sync(runnable);
		
		return (Integer)runnable.value;
	}
	/**
	 * Posts the finish call to the external handler rather than running it on the current thread.
	 */
	public void method_terminate_process()
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				terminate_process();
			}
		};
		post_runnable_external_asyn(runnable);
	}
	/**
	 * Calls finish() on the stored activity directly. If set_activity never ran, d_activity is
	 * null and this throws.
	 */
	public void terminate_process()
	{
		d_activity.finish();
	}
	public void method_set_orientation(final int orientation)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				set_orientation(orientation);
			}
		};
		post_runnable_external_asyn(runnable);
	}
	public int method_get_orientation()
	{
		mm_runnable_signal runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{
				this.value = get_orientation();
			}
		};
		post_runnable_external_sync(runnable);
		
		return (Integer)runnable.value;
	}		
	/**
	 * Copies the default locale's language and country codes into buffers the caller supplies. For
	 * example, with language "en" and country "US", bytes 0-1 of each buffer are overwritten and
	 * the rest are left untouched.
	 */
	public void method_locale_language_country(byte[] _language, byte[] _country)
	{
		Locale locale = Locale.getDefault();
		String s_language = locale.getLanguage();
		String s_country = locale.getCountry();
		
		// getBytes() uses the platform default charset. Nothing in this method checks the
		// resulting lengths.
		byte[] b_language = s_language.getBytes();
		byte[] b_country = s_country.getBytes();
		
		// Each buffer must be at least as long as its code, or System.arraycopy throws
		// IndexOutOfBoundsException. No terminating byte is written after the copied bytes.
		System.arraycopy(b_language, 0, _language, 0, b_language.length);
		System.arraycopy(b_country, 0, _country, 0, b_country.length);
	}	
	/**
	 * Posted asynchronously to the internal handler. dismantle_context below does the same for its
	 * own native call.
	 */
	public void assembled_context()
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{		
				native_assembled_context();
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public void dismantle_context()
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{		
				native_dismantle_context();
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	/**
	 * The handle is captured as a final long and set on the native side later, on the internal
	 * thread.
	 */
	public void set_flake_activity(final long flake_activity)
	{				
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{		
				native_set_flake_activity(flake_activity);				
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	/**
	 * Blocks the caller until native code returns the handle, then unboxes it as Long.
	 */
	public long get_flake_activity()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_flake_activity();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (Long)__runnable.value;
	}
	/**
	 * Used by native_attach and native_detach to pass the surface's d_impl. The caller does not
	 * wait for native code to receive it.
	 */
	public void set_main_flake_surface(final long surface)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_set_main_flake_surface(surface);	
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public long get_main_flake_surface()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_main_flake_surface();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (Long)__runnable.value;
	}
	/**
	 * The array reference is captured, not copied. Changes the caller makes to it before the
	 * runnable runs are seen by native code.
	 */
	public void set_main_surface_window_size(final double[] size)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_set_main_surface_window_size(size);				
			}
		};
		
		post_runnable_internal_asyn(__runnable);
	}
	/**
	 * Returns the array produced by native code, fetched synchronously on the internal thread.
	 */
	public double[] get_main_surface_window_size()
	{			
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_main_surface_window_size();			
			}
		};
		post_runnable_internal_sync(__runnable);
		
		return (double[])__runnable.value;
	}	
	/**
	 * Packs width at index 0 and height at index 1. For example, (800, 600) becomes {800.0, 600.0}
	 * before the array overload posts it.
	 */
	public void set_main_surface_canvas_size(double size_w,double size_h)
	{
		double[] size = {size_w, size_h};
		set_main_surface_canvas_size(size);
	}
	public void set_main_surface_canvas_size(final double[] size)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_set_main_surface_canvas_size(size);				
			}
		};
		
		post_runnable_internal_asyn(__runnable);
	}	
	/**
	 * Synchronous read of the canvas size, returned as the array native code produced.
	 */
	public double[] get_main_surface_canvas_size()
	{			
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_main_surface_canvas_size();		
			}
		};
		post_runnable_internal_sync(__runnable);
		
		return (double[])__runnable.value;
	}	
	/**
	 * Same packing as the canvas overload: width at index 0 and height at index 1.
	 */
	public void set_main_surface_window_size(double size_w,double size_h)
	{
		double[] size = {size_w, size_h};
		set_main_surface_window_size(size);
	}	
	/**
	 * set_default_config passes 1 here. The getter below unboxes the stored result as Double.
	 */
	public void set_main_surface_frame_zoom_factor(final double zoom_factor)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_set_main_surface_frame_zoom_factor(zoom_factor);				
			}
		};
		
		post_runnable_internal_asyn(__runnable);
	}
	public double get_main_surface_frame_zoom_factor()
	{			
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_main_surface_frame_zoom_factor();
			}
		};
		post_runnable_internal_sync(__runnable);		
		return (Double)__runnable.value;
	}	
	/**
	 * The name is posted asynchronously. set_default_config uses "mm".
	 */
	public void set_main_surface_render_window_name(final String _name)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_set_main_surface_render_window_name(_name);				
			}
		};		
		post_runnable_internal_asyn(__runnable);
	}
	/**
	 * Blocks until native code returns the current name, then casts the stored value to String.
	 */
	public String get_main_surface_render_window_name()
	{			
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_main_surface_render_window_name();
			}
		};
		post_runnable_internal_sync(__runnable);
		
		return (String)__runnable.value;
	}	
	/**
	 * type_assets, root_folder and root_base go to native code unchanged. set_assets_source() is
	 * the form that uses file_assets_type_source.
	 */
	public void assign_assets_root(final int type_assets,
									final String root_folder,final String root_base)
	{
		// Runs the native call later on the internal thread, and the caller does not wait for it.
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_assign_assets_root(type_assets,root_folder, root_base);				
			}
		};
		post_runnable_internal_asyn(runnable);
	}
	/**
	 * The direct accessors from here down call the managers on the caller's thread without
	 * posting. The method_* wrappers above run them on the external handler instead.
	 */
	public void set_battery_is_motion(final int is_motion)
	{					
		d_flake_manager_battery.set_is_motion(is_motion);
	}
	public int get_battery_is_motion()
	{		
		return d_flake_manager_battery.get_is_motion();
	}
	public void set_location_is_motion(final int is_motion)
	{					
		d_flake_manager_location.set_is_motion(is_motion);
	}
	public int get_location_is_motion()
	{
		return d_flake_manager_location.get_is_motion();
	}
	public void set_location_min_time(final long min_time)
	{					
		d_flake_manager_location.set_min_time(min_time);
	}	
	public long get_location_min_time()
	{
		return d_flake_manager_location.get_min_time();
	}
	public void set_location_min_distance(final float min_distance)
	{					
		d_flake_manager_location.set_min_distance(min_distance);
	}
	public float get_location_min_distance()
	{
		return d_flake_manager_location.get_min_distance();
	}
	public void location_synchronization_immediately()
	{					
		d_flake_manager_location.synchronization_immediately();
	}
	/**
	 * Both the type and the flag go straight to the sensor manager on the caller's thread.
	 */
	public void set_sensor_is_motion(final int type, final int is_motion)
	{					
		d_flake_manager_sensor.set_is_motion(type,is_motion);
	}
	public int get_sensor_is_motion(final int type)
	{
		return d_flake_manager_sensor.get_is_motion(type);
	}
	public void set_signal_is_motion(final int is_motion)
	{					
		d_flake_manager_signal.set_is_motion(is_motion);
	}
	public int get_signal_is_motion()
	{
		return d_flake_manager_signal.get_is_motion();
	}	
	public void set_orientation(final int orientation)
	{					
		d_flake_manager_orientation.set_orientation(orientation);
	}	
	public int get_orientation()
	{	
		return d_flake_manager_orientation.get_orientation();
	}
	
	/**
	 * The long value is forwarded asynchronously, and its getter reads it back synchronously.
	 */
	public void set_context_handler(final long _value)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{		
				native_set_context_handler(_value);
			}
		};			
		post_runnable_internal_asyn(__runnable);
	}	
	public long get_context_handler()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_context_handler();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (Long)__runnable.value;
	}
	/**
	 * Passes the AssetManager object itself to native code, asynchronously.
	 */
	public void set_asset_manager(final AssetManager asset_manager)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_set_asset_manager(asset_manager);
			}
		};
		post_runnable_internal_asyn(__runnable);		
	}
	/**
	 * Returns the AssetManager that native code holds, read synchronously on the internal thread.
	 */
	public AssetManager get_asset_manager()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_asset_manager();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (AssetManager)__runnable.value;
	}
	public void set_root_resources_path(final String _path)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_set_root_resources_path(_path);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public String get_root_resources_path()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_root_resources_path();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (String)__runnable.value;
	}
	/**
	 * Not set by set_default_config, so it must be set by callers that need it.
	 */
	public void set_application_name(final String application_name)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{		
				native_set_application_name(application_name);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public String get_application_name()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_application_name();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (String)__runnable.value;
	}	
	/**
	 * The four directory setters from here share this pattern: queue the path on the internal
	 * handler. Each getter waits for native code to return the stored string.
	 */
	public void set_internal_files_directory(final String path)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{		
				native_set_internal_files_directory(path);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}	
	public String get_internal_files_directory()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_internal_files_directory();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (String)__runnable.value;
	}
	public void set_internal_cache_directory(final String path)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{		
				native_set_internal_cache_directory(path);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}	
	public String get_internal_cache_directory()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_internal_cache_directory();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (String)__runnable.value;
	}
	public void set_external_files_directory(final String path)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{		
				native_set_external_files_directory(path);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}	
	public String get_external_files_directory()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_external_files_directory();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (String)__runnable.value;
	}
	public void set_external_cache_directory(final String path)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{		
				native_set_external_cache_directory(path);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}	
	public String get_external_cache_directory()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_external_cache_directory();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (String)__runnable.value;
	}
	/**
	 * set_default_config fills this from the activity source's package name.
	 */
	public void set_package_name(final String _name)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_set_package_name(_name);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public String get_package_name()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_package_name();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (String)__runnable.value;
	}
	/**
	 * set_default_config fills this from the activity source's shader cache folder.
	 */
	public void set_shader_cache_folder(final String _name)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_set_shader_cache_folder(_name);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public String get_shader_cache_folder()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_shader_cache_folder();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (String)__runnable.value;
	}
	/**
	 * The logical and display frequencies are stored separately in native code, each with its own
	 * setter and getter.
	 */
	public void set_logical_frequency(final double frequency)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_set_logical_frequency(frequency);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public double get_logical_frequency()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_logical_frequency();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (Double)__runnable.value;
	}
	public void set_display_frequency(final double frequency)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_set_display_frequency(frequency);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public double get_display_frequency()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_display_frequency();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (Double)__runnable.value;
	}
	/**
	 * set_default_config passes a fixed subsystem name here.
	 */
	public void set_render_system_name(final String _name)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_set_render_system_name(_name);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public String get_render_system_name()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value = native_get_render_system_name();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (String)__runnable.value;
	}
	/**
	 * Language target, directory and version are each forwarded on their own and read back
	 * synchronously.
	 */
	public void set_target_language(final String _target_language)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_set_target_language(_target_language);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public String get_target_language()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value =  native_get_target_language();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (String)__runnable.value;
	}
	public void set_language_directory(final String _language_directory)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_set_language_directory(_language_directory);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public String get_language_directory()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value =  native_get_language_directory();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (String)__runnable.value;
	}
	/**
	 * The version is a float, so its getter unboxes the result as Float.
	 */
	public void set_language_version(final float _target_version)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_set_language_version(_target_version);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public float get_language_version()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value =  native_get_language_version();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (Float)__runnable.value;
	}
	/**
	 * The size is an int, so its getter unboxes the result as Integer.
	 */
	public void set_max_texture_size(final int sz)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_set_max_texture_size(sz);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public int get_max_texture_size()
	{
		mm_runnable_signal __runnable = new mm_runnable_signal()
		{
			@Override
			public void on_run()
			{				
				this.value =  native_get_max_texture_size();
			}
		};			
		post_runnable_internal_sync(__runnable);		
		return (Integer)__runnable.value;
	}
	/**
	 * Folder and feature calls from here down are queued only. None returns a result or waits for
	 * native code.
	 */
	public void assign_plugin_folder(final String _plugin_folder)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_assign_plugin_folder(_plugin_folder);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public void assign_dynlib_folder(final String _dynlib_folder)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_assign_dynlib_folder(_dynlib_folder);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	/**
	 * Acquire and release are separate posts, so they reach native code in the order the internal
	 * handler runs them.
	 */
	public void acquire_plugin_feature(final String _name)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_acquire_plugin_feature(_name);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public void release_plugin_feature(final String _name)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_release_plugin_feature(_name);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public void acquire_dynlib_feature(final String _name)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_acquire_dynlib_feature(_name);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public void release_dynlib_feature(final String _name)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_release_dynlib_feature(_name);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	/**
	 * All four arguments go to native code unchanged. release_assets identifies the same assets by
	 * type and name only.
	 */
	public void acquire_assets(final int type_assets,final String name,final String path,final String base)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_acquire_assets(type_assets,name,path,base);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public void release_assets(final int type_assets,final String name)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_release_assets(type_assets,name);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	
	/**
	 * The logger settings are queued on the internal handler. set_default_config queues a path,
	 * level, console flag and immediate flag, but no file name.
	 */
	public void assign_logger_file_name(final String file_name)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_assign_logger_file_name(file_name);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public void assign_logger_path(final String path)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_assign_logger_path(path);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public void assign_logger_level(final int level)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_assign_logger_level(level);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public void assign_logger_is_console(final int is_console)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_assign_logger_is_console(is_console);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public void assign_logger_is_immediately(final int is_immediately)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_assign_logger_is_immediately(is_immediately);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	
	/**
	 * The surface handle is captured as a long. Acquire and release are both asynchronous.
	 */
	public void acquire_flake_surface(final long surface)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_acquire_flake_surface(surface);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public void release_flake_surface(final long surface)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_release_flake_surface(surface);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	
	/**
	 * The content object is captured by reference and read by native code only when the runnable
	 * runs. The other change notifications below follow this same pattern.
	 */
	public void on_battery_changed(final mm_content_battery content)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_on_battery_changed(content);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	
	public void on_location_changed(final mm_content_location content)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_on_location_changed(content);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public void on_sensor_changed(final mm_content_sensor content)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_on_sensor_changed(content);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	public void on_signal_changed(final mm_content_signal content)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_on_signal_changed(content);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	
	public void on_orientation_changed(final mm_content_orientation content)
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_on_orientation_changed(content);
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	/**
	 * Unlike the notifications above, the frame, update and wait or wake callbacks call native
	 * code directly on the calling thread, with no posting.
	 */
	public void on_update()
	{
		native_on_update();
	}
	public void on_timewait()
	{
		native_on_timewait();

	}
	public void on_timewake()
	{
		native_on_timewake();
	}
	/**
	 * interval is passed unchanged to native code.
	 */
	public void on_logical_one_frame(double interval)
	{
		native_on_logical_one_frame(interval);
	}
	public void on_display_one_frame(double interval)
	{
		native_on_display_one_frame(interval);
	}
	/**
	 * Queued on the internal handler, so the caller returns before native code handles the
	 * transition.
	 */
	public void on_enter_background()
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_on_enter_background();				
			}
		};
		post_runnable_internal_asyn(__runnable);
	}
	/**
	 * Same asynchronous pattern as entering the background.
	 */
	public void on_enter_foreground()
	{
		Runnable __runnable = new Runnable()
		{
			@Override
			public void run()
			{
				native_on_enter_foreground();
			}
		};
		post_runnable_internal_asyn(__runnable);
	}

     /**
      * Returns the handle that native_attach stores in d_impl. native_dealloc takes that same
      * handle back.
      */
     public native long native_alloc();
	 public native void native_dealloc(long impl);
     public native void native_init();
     public native void native_destroy();
     public native void native_start();
     public native void native_interrupt();
     public native void native_shutdown();
     public native void native_join();

     public native void native_assembled_context();
     public native void native_dismantle_context();  
	 
	 public native void native_set_flake_activity(long activity);
     public native long native_get_flake_activity();
	
	 public native void native_set_main_flake_surface(long surface);
     public native long native_get_main_flake_surface();
	 
	 public native void native_set_main_surface_window_size(double[] size);
     public native double[] native_get_main_surface_window_size();
	 
	 public native void native_set_main_surface_canvas_size(double[] size);
     public native double[] native_get_main_surface_canvas_size();

	 public native void native_set_main_surface_frame_zoom_factor(double zoom_factor);
     public native double native_get_main_surface_frame_zoom_factor();

	 public native void native_set_main_surface_render_window_name(String _name);
     public native String native_get_main_surface_render_window_name();

	 public native void native_assign_assets_root(int type_assets,String root_folder,String root_base);

     public native void native_set_context_handler(long context_handler);
     public native long native_get_context_handler();
	 public native void native_set_asset_manager(AssetManager asset_manager);
     public native AssetManager native_get_asset_manager();
	 public native void native_set_root_resources_path(String path);
     public native String native_get_root_resources_path();
     public native void native_set_application_name(String application_name);
     public native String native_get_application_name();
	 public native void native_set_internal_files_directory(String path);
     public native String native_get_internal_files_directory();
     public native void native_set_internal_cache_directory(String path);
     public native String native_get_internal_cache_directory();
	 public native void native_set_external_files_directory(String path);
     public native String native_get_external_files_directory();
     public native void native_set_external_cache_directory(String path);
     public native String native_get_external_cache_directory();
     public native void native_set_package_name(String _name);
     public native String native_get_package_name();
	 public native void native_set_shader_cache_folder(String _name);
     public native String native_get_shader_cache_folder();
     public native void native_set_logical_frequency(double frequency);
     public native double native_get_logical_frequency();
     public native void native_set_display_frequency(double frequency);
     public native double native_get_display_frequency();
     public native void native_set_render_system_name(String _name);
     public native String native_get_render_system_name();
     public native void native_set_target_language(String _target_language);
     public native String native_get_target_language();
     public native void native_set_language_directory(String _language_directory);
     public native String native_get_language_directory();
     public native void native_set_language_version(float _target_version);
     public native float native_get_language_version();
	 public native void native_set_max_texture_size(int sz);
     public native int native_get_max_texture_size();
	 public native void native_assign_plugin_folder(String plugin_folder);
	 public native void native_assign_dynlib_folder(String dynlib_folder);
	 public native void native_acquire_plugin_feature(String name);
	 public native void native_release_plugin_feature(String name);
	 public native void native_acquire_dynlib_feature(String name);
	 public native void native_release_dynlib_feature(String name);
     public native void native_acquire_assets(int type_assets,String name,String path,String base);
     public native void native_release_assets(int type_assets,String name);
	 public native void native_assign_logger_file_name(String file_name);
	 public native void native_assign_logger_path(String path);
	 public native void native_assign_logger_level(int level);
	 public native void native_assign_logger_is_console(int is_console);	 
	 public native void native_assign_logger_is_immediately(int is_immediately);

     public native void native_acquire_flake_surface(long flake_surface);
     public native void native_release_flake_surface(long flake_surface);
	 
     /**
      * Receive the content objects that the on_*_changed methods post to the internal thread.
      */
     public native void native_on_battery_changed(mm_content_battery content);
	 public native void native_on_location_changed(mm_content_location content);
	 public native void native_on_sensor_changed(mm_content_sensor content);
     public native void native_on_signal_changed(mm_content_signal content);		
	
	 public native void native_on_orientation_changed(mm_content_orientation content);
     /**
      * Called directly by the on_* forwarders, apart from native_on_timewake, which timer_timewake
      * also calls while the state is ts_motion.
      */
     public native void native_on_update();
     public native void native_on_timewait();
     public native void native_on_timewake();
     public native void native_on_logical_one_frame(double interval);
     public native void native_on_display_one_frame(double interval);
     public native void native_on_enter_background();
     public native void native_on_enter_foreground();
}
