/*
 * Runs callback.handle repeatedly on a java.util.Timer. start schedules the first run after
 * msec_delay. Each run calls handle and then, as long as state is still motion, schedules a new
 * run nearby_time ms later. interrupt and shutdown set state and cancel the Timer while holding
 * the task's monitor, the same monitor the run holds while it reschedules. A cancelled Timer
 * rejects new schedules with IllegalStateException, so start cannot be used again after either
 * call.
 */
package org.mm.core;

import java.util.Timer;
import java.util.TimerTask;

/*timer_task*/
public class mm_timer_task
{
	public final static int MM_TIME_TASK_NEARBY_MSEC = 200;

	public static class mm_timer_task_callback
	{
		public Object obj = null;

		public void handle(mm_timer_task p)
		{
		}

		public void init()
		{
			obj = null;
		}

		public void destroy()
		{
			obj = null;
		}
	}

	static final class __timer_task_task extends TimerTask
	{
		public mm_timer_task obj = null;

		__timer_task_task(mm_timer_task _p)
		{
			obj = _p;
		}

		@Override
		public void run()
		{
			do
			{
				obj.callback.handle(obj);
				
				// The check and the reschedule hold obj, as interrupt and shutdown do, so the Timer
				// is never cancelled between them.
				synchronized (obj)
				{
					if(mm_thread.ts_motion!=obj.state)
					{
						break;
					}

					// The delay is counted from the end of handle, so a slow handle stretches each
					// period.
					obj.task_thread.schedule(new __timer_task_task(obj), obj.nearby_time);
				}
				
			}while(false);
		}
	}
	
	public Timer task_thread = new Timer();
	public mm_timer_task_callback callback = new mm_timer_task_callback();

	public int nearby_time = MM_TIME_TASK_NEARBY_MSEC;
	public int msec_delay = 0;

	/*
	 * state of 0: stop
	 * state of 1: begin signal
	 * state of 2: destroy
	 */
	public int state = mm_thread.ts_closed;

	public mm_timer_task()
	{
	}

	public void init()
	{
		callback.init();

		nearby_time = MM_TIME_TASK_NEARBY_MSEC;
		msec_delay = 0;
		state = mm_thread.ts_closed;
	}

	public void destroy()
	{
		callback.init();

		nearby_time = 0;
		msec_delay = 0;
		state = mm_thread.ts_closed;
	}

	public void assign_callback(mm_timer_task_callback callback)
	{
		// This check runs only when assertions are enabled.
		assert (callback != null) : "you can not assign null callback.";

		this.callback = callback;
	}

	public void assign_nearby_time(int nearby_time)
	{
		this.nearby_time = nearby_time;
	}

	public void handle()
	{

	}

	public void start()
	{
		// A task that was shut down moves to closed, so its first run calls handle once and does
		// not reschedule.
		state = (mm_thread.ts_finish == state ? mm_thread.ts_closed : mm_thread.ts_motion);
		task_thread.schedule(new __timer_task_task(this), msec_delay);
	}

	public synchronized void interrupt()
	{
		state = mm_thread.ts_closed;
		task_thread.cancel();
	}

	public synchronized void shutdown()
	{
		state = mm_thread.ts_finish;
		task_thread.cancel();
	}

	/**
	 * This returns at once; it does not wait for the Timer thread.
	 */
	public void join()
	{
	}

	public String impl_version()
	{
		return "java.util.Timer";
	}
}
