/*
 * Schedules named periodic callbacks. Each call to update walks every registered unit, calls the
 * callback of any unit whose period has elapsed, and sets sleep_usec to the shortest remaining
 * wait; timewait then sleeps on signal_cond for that long. Units are created on demand by name
 * through add, get_instance or schedule, and removed by rmv, cancel or clear. The map is guarded
 * by rbtree_locker, lookup-then-insert and whole-registry passes by instance_locker, and each
 * unit's fields by its own locker; when several are held they are taken in that order. timewake,
 * interrupt and shutdown signal signal_cond under signal_mutex, and the last two also change
 * state.
 */
package org.mm.core;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class mm_adaptive_timer {	
	private final static String TAG = mm_adaptive_timer.class.getSimpleName();
	
	public final static double MM_ADAPTIVE_TIMER_FREQUENCY_DEFAULT = 30.0;
	public final static double MM_ADAPTIVE_TIMER_MIN_IDLE_DEFAULT = 16000.0;
	
	public final static int motion_status_foreground = 0;
	public final static int motion_status_background = 1;
	
	/**
	 * Units keyed by name; as a TreeMap it is iterated in ascending name order, which is also the
	 * order callbacks run within one update.
	 */
	@SuppressWarnings("rawtypes")
	public TreeMap<String, mm_adaptive_timer_unit>   rbtree;
	
    /**
     * Counts calls to update on the timer itself, apart from each unit's own stats;
     * logger_frame_status prints its frame_number.
     */
    public mm_frame_stats                            status;
	
	public mm_thread.mutex                           signal_mutex;
	public mm_thread.cond                            signal_cond;
	
	/**
	 * Serializes add's lookup-then-insert and the passes in update, clear and logger_frame_status;
	 * whenever both locks are held it is taken before rbtree_locker.
	 */
	public mm_spinlock                               instance_locker;
	public mm_spinlock                               rbtree_locker;
    /**
     * Exposed only through lock and unlock; no method here takes it on its own.
     */
    public mm_spinlock                               locker;
	
	/**
	 * Total time spent in callbacks during the last update, in microseconds from System.nanoTime.
	 */
	public double                                    update_cost_time;
	
	public double                                    min_idle_usec;
	public int                                       sleep_usec;
	/**
	 * Copy of the sleep_usec handed to the last timewait.
	 */
	public int                                       nearby_time;
	/**
	 * In motion_status_background, units whose background is background_paused skip their
	 * callbacks.
	 */
	public int                                       motion_status;

	/**
	 * Written by start, interrupt and shutdown; start is the only method here that reads it.
	 */
	public int                                       state;
	
	public Object                                    u;

	@SuppressWarnings("rawtypes")
	public mm_adaptive_timer()
	{		
		rbtree              = new TreeMap<String, mm_adaptive_timer_unit>();

	    status              = new mm_frame_stats();
		
		signal_mutex        = new mm_thread.mutex();
		signal_cond         = new mm_thread.cond(signal_mutex);

		instance_locker     = new mm_spinlock();
		rbtree_locker       = new mm_spinlock();
        locker              = new mm_spinlock();
		
		update_cost_time    = 0;
		
		min_idle_usec       = 0;
		sleep_usec          = 0;
		nearby_time         = 0;
		motion_status       = motion_status_foreground;
		
		state               = mm_thread.ts_closed;
		
		u = null;
	}
	
	/**
	 * Unlike the constructor, sets min_idle_usec to the default, and status.init starts the frame
	 * window at the current clock.
	 */
	public void init(){
		rbtree.clear();
		
	    status.init();
		
		signal_mutex.init();
		signal_cond.init();
		
		instance_locker.init();
		rbtree_locker.init();
		locker.init();

		update_cost_time = 0;
		
		min_idle_usec    = MM_ADAPTIVE_TIMER_MIN_IDLE_DEFAULT;
		sleep_usec       = 0;
		nearby_time      = 0;
		motion_status    = motion_status_foreground;
		
		state            = mm_thread.ts_closed;
		
		u = null;
	}
	
	public void destroy(){
		// Units are destroyed through clear first, while instance_locker and rbtree_locker are
		// still usable.
		clear();
		rbtree.clear();
		
	    status.destroy();
		
		signal_mutex.destroy();
		signal_cond.destroy();
		
		instance_locker.destroy();
		rbtree_locker.destroy();
		locker.destroy();

		update_cost_time = 0;
		
		min_idle_usec    = MM_ADAPTIVE_TIMER_MIN_IDLE_DEFAULT;
		sleep_usec       = 0;
		nearby_time      = 0;
		motion_status    = motion_status_foreground;
		
		state            = mm_thread.ts_closed;

		u = null;		
	}
	
	public void lock(){
        locker.lock();
	}
	public void unlock(){
        locker.unlock();
	}
	
	public void assign_context(Object u){
		this.u = u;
	}
	
	@SuppressWarnings("unchecked")
	public mm_adaptive_timer_unit add(String name){
		// Holding instance_locker across the lookup and the insert means two threads adding the
		// same name get one shared unit.
		instance_locker.lock();
		
		mm_adaptive_timer_unit instance = get(name);
		if(instance == null){
			instance = new mm_adaptive_timer_unit();
			// init stamps timecode_usec_last with now, so the first callback comes one period
			// after creation; the name is set after init because init overwrites it.
			instance.init();
			instance.assign_name(name);
			rbtree_locker.lock();
			rbtree.put(name,instance);
			rbtree_locker.unlock();
		}
		
		instance_locker.unlock();
		
		return instance;
	}
	
	@SuppressWarnings("unchecked")
	public mm_adaptive_timer_unit get(String name){
		rbtree_locker.lock();
		mm_adaptive_timer_unit instance = rbtree.get(name);
		rbtree_locker.unlock();
		return instance;
	}
	
	public mm_adaptive_timer_unit get_instance(String name){
		// Tries the cheaper get first and falls back to add, which repeats the lookup under
		// instance_locker, so a racing add cannot create a second unit.
		mm_adaptive_timer_unit instance = get(name);
		if(instance == null){
			instance = add(name);
		}
		return instance;
	}
	
	@SuppressWarnings("unchecked")
	public void rmv(String name){
		rbtree_locker.lock();
		mm_adaptive_timer_unit instance = rbtree.get(name);
		if(instance != null){
			// Taking the unit's lock first waits out any thread holding it before the unit leaves
			// the map and is destroyed.
			instance.lock();
			rbtree.remove(name);
			instance.unlock();
			instance.destroy();
		}
		rbtree_locker.unlock();
	}
	
	@SuppressWarnings("unchecked")
	public void clear(){
		instance_locker.lock();
		rbtree_locker.lock();
		
		Iterator<Map.Entry<String, mm_adaptive_timer_unit>> iterator = rbtree.entrySet().iterator();
		Map.Entry<String, mm_adaptive_timer_unit>   n;
		mm_adaptive_timer_unit                      instance;
		while(iterator.hasNext()){
			n        = iterator.next();
			instance = n.getValue();
			instance.lock();
			// iterator.remove is the only way to drop entries during this iteration; each unit
			// then gets the same lock, remove, destroy steps as in rmv.
			iterator.remove();
			instance.unlock();
			instance.destroy();
		}
		
		rbtree_locker.unlock();
		instance_locker.unlock();
	}
	
	public mm_adaptive_timer_unit schedule(String name,
			                                      double frequency,
			                                      int background,
			                                      mm_adaptive_timer_unit_callback callback){
		// An existing unit under this name is reused with only frequency, callback and background
		// replaced; its timecode_usec_last stays, so it keeps its phase.
		mm_adaptive_timer_unit instance = get_instance(name);
		instance.assign_frequency(frequency);
		instance.assign_callback(callback);
		instance.assign_background(background);
		return instance;
	}
	
	public void cancel(mm_adaptive_timer_unit instance){
		// Removal is by name, so whichever unit is registered under that name at the time is
		// removed and destroyed.
		rmv(instance.name);
	}
	
	/**
	 * Counts one frame in status, then sleep_usec becomes the smallest timecode_usec_wait of all
	 * units, capped at 16000. For example, units waiting 5000 and 12000 usec give 5000; an empty
	 * registry gives 16000.
	 */
	@SuppressWarnings("unchecked")
	public void update(){
		status.update();
		update_cost_time = 0;
		min_idle_usec = MM_ADAPTIVE_TIMER_MIN_IDLE_DEFAULT;
		sleep_usec = 0;
		
		// One-element array lets every unit add its callback cost to one running total, copied
		// into update_cost_time after the pass.
		double time[] = new double[1];
		
		instance_locker.lock();
		rbtree_locker.lock();
		
		Iterator<Map.Entry<String, mm_adaptive_timer_unit>> iterator = rbtree.entrySet().iterator();
		Map.Entry<String, mm_adaptive_timer_unit>   n;
		mm_adaptive_timer_unit                      instance;
		while(iterator.hasNext()){
			n        = iterator.next();
			instance = n.getValue();
			
			instance.lock();
			// Passing motion_status lets each unit apply its own background pause rule.
			instance.update(motion_status,time);
			instance.unlock();
			
			min_idle_usec = min_idle_usec > instance.timecode_usec_wait ? instance.timecode_usec_wait : min_idle_usec;
		}
		
		update_cost_time = time[0];
		
		rbtree_locker.unlock();
		instance_locker.unlock();
		
		// The cast truncates, and the next line raises 0 or negative to 1, so an already late unit
		// with wait -300 still gives sleep_usec 1 rather than a non-positive wait.
		sleep_usec = (int)min_idle_usec;
		sleep_usec = sleep_usec <= 0 ? 1 : sleep_usec;
	}
	
	public void timewait(){
		// Uses the sleep_usec from the previous update, so update must run first; right after init
		// it is 0.
		nearby_time = sleep_usec;
		
		mm_timer.mm_timedwait_usec_nearby(signal_cond,
				                          signal_mutex,
				                          nearby_time); 
	}
	
	public void timewake(){
		// Signals under signal_mutex, as interrupt and shutdown do, on the same cond that timewait
		// waits on.
		signal_mutex.lock();
		signal_cond.signal();
		signal_mutex.unlock();
	}
	
	@SuppressWarnings("unchecked")
	public void assign_active(String name,int active){
		// Lookup holds only rbtree_locker and the change only the unit's lock; unknown names are
		// ignored, and any value but 1 makes the unit inactive.
		rbtree_locker.lock();
		mm_adaptive_timer_unit instance = rbtree.get(name);
		rbtree_locker.unlock();
		if(instance != null){
			instance.lock();
			instance.assign_active(active);
			instance.unlock();
		}
	}
	
	public void join(){
	}
	
	/**
	 * One scheduled entry: its period, the time its last tick was due, its callback, and stats
	 * counted only on ticks that fire.
	 */
	public static class mm_adaptive_timer_unit{
		public final static int background_paused = 0;
		public final static int background_runing = 1;
		
		public String                                 name;
		
	    public mm_frame_stats                         status;
		public mm_adaptive_timer_unit_callback        callback;
		public mm_spinlock                            locker;
		public long                                   timecode_usec_last;
		public long                                   timecode_usec_curr;
		public int                                    background;
		/**
		 * Only 1 counts as active; other values pause the unit without advancing
		 * timecode_usec_last.
		 */
		public int                                    active;
		public double                                 timecode_usec_interval;
		public double                                 frequency;
		/**
		 * Period derived from frequency as MM_USEC_PER_SEC / frequency; the default 30 gives one
		 * thirtieth of MM_USEC_PER_SEC.
		 */
		public double                                 frequency_usec;
		/**
		 * Time until the unit is next due as of its last update; after a slow callback it can be
		 * negative.
		 */
		public double                                 timecode_usec_wait;
		/**
		 * How long the last callback took, from timecode_usec_curr until it returned.
		 */
		public double                                 frame_cost_usec;
		
		/**
		 * Leaves frequency and frequency_usec at 0; init gives them the default.
		 */
		public mm_adaptive_timer_unit(){
			name                         = "";
			status                       = new mm_frame_stats();
			callback                     = new mm_adaptive_timer_unit_callback();
			locker                       = new mm_spinlock();
			timecode_usec_last           = 0;
			timecode_usec_curr           = 0;
			background                   = background_runing;
			active                       = 1;
			timecode_usec_interval       = 0;
			frequency                    = 0;
			frequency_usec               = 0;
			timecode_usec_wait           = 0;
			frame_cost_usec              = 0;
		}
		
        public void init(){
        	name                         = "name";
        	status.init();
			callback.init();
			locker.init();
        	timecode_usec_last           = 0;
        	timecode_usec_curr           = 0;
			background                   = background_runing;
        	active                       = 1;
			timecode_usec_interval       = 0;
        	frequency                    = MM_ADAPTIVE_TIMER_FREQUENCY_DEFAULT;
			frequency_usec               = 1.0 / frequency * mm_time.MM_USEC_PER_SEC;
			timecode_usec_wait           = 0;
			frame_cost_usec              = 0;
			
			// Stamping the start time makes the first tick come a full period after init rather
			// than at once.
			timecode_usec_last = System.nanoTime()/1000;
		}
        
        public void destroy(){
        	name                         = "name";
        	status.destroy();
			// The callback is stored by reference, so the object passed to schedule has its obj
			// cleared here too.
			callback.destroy();
			locker.destroy();
        	timecode_usec_last           = 0;
        	timecode_usec_curr           = 0;
			background                   = background_runing;
        	active                       = 1;
			timecode_usec_interval       = 0;
        	frequency                    = MM_ADAPTIVE_TIMER_FREQUENCY_DEFAULT;
			frequency_usec               = 1.0 / frequency * mm_time.MM_USEC_PER_SEC;
			timecode_usec_wait           = 0;
			frame_cost_usec              = 0;
        }
        
        public void lock(){
            locker.lock();
        }
        public void unlock(){
            locker.unlock();
        }
        
        public void assign_name(String name){
        	this.name = name;
        }
        
        public void assign_frequency(double frequency){
        	this.frequency = frequency;
        	// Recomputed at once, so the new period is measured against the existing
        	// timecode_usec_last on the next update.
        	frequency_usec = 1.0 / this.frequency * mm_time.MM_USEC_PER_SEC;
        }
        
        public void assign_background(int background){
        	this.background = background;
        }
        
        public void assign_active(int active){
        	this.active = active;
        }
        
        public void assign_callback(mm_adaptive_timer_unit_callback callback){
    	    this.callback = callback;
        }
        
        
        public void update(double[] time){
	    	// Inactive units report one full period as their wait, so they cannot pull the timer's
	    	// sleep below that period.
	    	if(1 == active){
	    		timecode_usec_curr = System.nanoTime()/1000;
				timecode_usec_interval = (double)timecode_usec_curr - (double)timecode_usec_last;
	    		double wait_usec = frequency_usec - timecode_usec_interval;
	    		// Due once a period has elapsed; wait_usec is then zero or negative by how late
	    		// the tick is.
	    		if(0 >=  wait_usec){
	        		status.update_current(timecode_usec_curr);
	        		
					// The callback gets the unit as sender and the elapsed interval divided by
					// MM_USEC_PER_SEC.
					callback.update(this,timecode_usec_interval / mm_time.MM_USEC_PER_SEC);
					
					long timecode_usec_runtime_curr = System.nanoTime()/1000;
					frame_cost_usec = (double)timecode_usec_runtime_curr - (double)timecode_usec_curr;
					
	        		// Java's % keeps the dividend's sign, so mod is the lateness within one
	        		// period: with frequency_usec 33333 and interval 40000, wait_usec and mod are
	        		// both -6667; with interval 70000, wait_usec is -36667 but mod is -3334, so
	        		// missed whole periods are dropped, not replayed.
	        		double mod = wait_usec % frequency_usec;
	        		// Backdating last by the lateness keeps ticks on the original grid instead of
	        		// drifting by each delay.
	        		timecode_usec_last = (long)(timecode_usec_curr + mod);
	        		
	        		// Next wait is one period minus this tick's cost and lateness: 33333, cost
	        		// 2000 and mod -6667 give 24666.
	        		this.timecode_usec_wait = this.frequency_usec - this.frame_cost_usec + mod;
	        		
	        		time[0] += this.frame_cost_usec;
	    		}else{
	    			// Not yet due: report the time left and leave timecode_usec_last unchanged.
	    			timecode_usec_wait = wait_usec;
	    		}
	    	}else{
	    		timecode_usec_wait = frequency_usec;
	    	}
		}
        
        public void update(int motion_status,double[] time){
        	// A paused unit in background reports a full period without advancing
        	// timecode_usec_last, so back in foreground it fires at once and mod drops the missed
        	// periods.
        	if(motion_status_background == motion_status && background_paused == background){
        		timecode_usec_wait = frequency_usec;
        	}else{
        		update(time);
        	}
        }
	}
	
	/**
	 * Base callback whose update does nothing; subclasses override update, and obj is a slot for
	 * their data that init and destroy clear.
	 */
	public static class mm_adaptive_timer_unit_callback implements Cloneable{
		public Object                              obj;
		
		public mm_adaptive_timer_unit_callback(){
			obj = null;
		}
		
		public void init(){
			obj = null;
		}
		
		public void destroy(){
			obj = null;
		}
		
		public void update(Object sender,double interval){}
		
		@Override
		public Object clone(){
			mm_adaptive_timer_unit_callback instance = null;
			try {
				instance = (mm_adaptive_timer_unit_callback)super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			instance.obj = obj;
			return instance;
		}
	}

	public void start(){
		// After shutdown set ts_finish, start goes to ts_closed; from any other state it goes to
		// ts_motion.
		state = mm_thread.ts_finish == state ? mm_thread.ts_closed : mm_thread.ts_motion;
	}
	
	public void interrupt(){
		// Sets ts_closed and then wakes any thread in timewait, like timewake.
		state = mm_thread.ts_closed;
		signal_mutex.lock();
		signal_cond.signal();
		signal_mutex.unlock();
	}
	
	public void shutdown(){
		// ts_finish is what makes a later start move to ts_closed.
		state = mm_thread.ts_finish;
		signal_mutex.lock();
		signal_cond.signal();
		signal_mutex.unlock();
	}
	
	public void enter_foreground(){
		// Takes effect on the next update, where each unit reads motion_status.
		motion_status = motion_status_foreground;
	}
	
	public void enter_background(){
		motion_status = motion_status_background;
	}
	
	public void logger_frame_status(){
		// Both registry locks keep the set of units fixed during the log; each unit's lock is held
		// while its frame_number is read.
		instance_locker.lock();
		rbtree_locker.lock();
		Log.i(TAG,TAG + " status frame_number: " + status.frame_number);
		
		Iterator<Map.Entry<String, mm_adaptive_timer_unit>> iterator = rbtree.entrySet().iterator();
		Map.Entry<String, mm_adaptive_timer_unit>   n;
		mm_adaptive_timer_unit                      instance;
		while(iterator.hasNext()){
			n        = iterator.next();
			instance = n.getValue();
			instance.lock();
			Log.i(TAG,TAG + " " + instance.name + " frame_number: " + instance.status.frame_number);
			instance.unlock();
		}
		
		rbtree_locker.unlock();
		instance_locker.unlock();
	}
}
