/*
 * Runs a worker thread that keeps asking callback.factor whether there is work. When factor
 * returns 0, the thread waits on signal_cond until signal() wakes it. Otherwise it calls handle
 * and pauses for the success or failure interval. start sets state to motion and launches the
 * thread; interrupt and shutdown change state and then signal, so a waiting worker wakes up, sees
 * the new state and leaves the loop. join waits for the thread to end. signal_locker guards
 * signal_pending and the condition.
 */
package org.mm.core;

/*signal_task*/
public class mm_signal_task
{
	/**
	 * These are pauses in milliseconds after handle returns 0 (success) or non-zero (failure); 0
	 * means no pause.
	 */
	public final static int MM_SIGNAL_TASK_SUCCESS_NEARBY_MSEC = 0;
	public final static int MM_SIGNAL_TASK_FAILURE_NEARBY_MSEC = 200;

	public static class mm_signal_task_callback
	{
		public Object obj = null;
	
		public int factor(Object obj)
		{
			return -1;
		}

		public int handle(Object obj)
		{
			return 0;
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

	public mm_signal_task_callback callback = new mm_signal_task_callback();
	public mm_thread signal_thread = new mm_thread();
	public mm_thread.mutex signal_locker = new mm_thread.mutex();
	public mm_thread.cond signal_cond = new mm_thread.cond(signal_locker);

	public int msec_success_nearby = MM_SIGNAL_TASK_SUCCESS_NEARBY_MSEC;
	public int msec_failure_nearby = MM_SIGNAL_TASK_FAILURE_NEARBY_MSEC;

	/**
	 * This delay is slept once, before the loop's first pass.
	 */
	public int msec_delay = 0;

	/**
	 * Set by signal() under signal_locker and cleared by the wait, so a signal that comes before
	 * the wait starts is not lost.
	 */
	public int signal_pending = 0;

	/*
	 * state of 0: stop
	 * state of 1: begin signal
	 * state of 2: destroy 
	 */
	public int state = mm_thread.ts_closed;

	public mm_signal_task()
	{
	}

	public void init()
	{
		callback.init();

		signal_thread.init();
		signal_locker.init();
		signal_cond.init();

		msec_success_nearby = MM_SIGNAL_TASK_SUCCESS_NEARBY_MSEC;
		msec_failure_nearby = MM_SIGNAL_TASK_FAILURE_NEARBY_MSEC;

		msec_delay = 0;

		signal_pending = 0;

		state = mm_thread.ts_closed;
	}

	public void destroy()
	{
		callback.destroy();

		signal_thread.destroy();
		signal_locker.destroy();
		signal_cond.destroy();

		msec_success_nearby = MM_SIGNAL_TASK_SUCCESS_NEARBY_MSEC;
		msec_failure_nearby = MM_SIGNAL_TASK_FAILURE_NEARBY_MSEC;

		msec_delay = 0;

		signal_pending = 0;

		state = mm_thread.ts_closed;
	}

	public void lock()
	{
		signal_locker.lock();
	}

	public void unlock()
	{
		signal_locker.unlock();
	}

	public void assign_callback(mm_signal_task_callback callback)
	{
		this.callback = callback;
	}

	public void assign_success_nearby(int nearby)
	{
		msec_success_nearby = nearby;
	}

	public void assign_failure_nearby(int nearby)
	{
		msec_failure_nearby = nearby;
	}

	public void signal_wait()
	{
		int rt = 0;

		int _nearby_time = MM_SIGNAL_TASK_SUCCESS_NEARBY_MSEC;

		if (msec_delay > 0)
		{
			mm_time.mm_msleep(msec_delay);
		}

		while (mm_thread.ts_motion == state)
		{
			// A result of 0 means there is nothing to do, so the worker waits for a signal; any
			// other value means handle runs.
			rt = callback.factor(this);
			do
			{
				// factor runs outside the lock, so a signal sent since the last wait is kept in
				// signal_pending and the wait is skipped.
				if (0 == rt)
				{
					signal_locker.lock();
					if (0 == signal_pending)
					{
						signal_cond.await();
					}
					signal_pending = 0;
					signal_locker.unlock();
					break;
				}

				rt = callback.handle(this);
				// For example, with the defaults a handle result of 1 pauses for 200 ms, and a
				// result of 0 goes straight to the next factor call.
				_nearby_time = (0 == rt ? msec_success_nearby : msec_failure_nearby);

				if (0 != _nearby_time)
				{
					// Pauses longer than one second wait on the condition, so signal() can end
					// them early. Shorter pauses sleep and cannot be woken: 1500 ms uses
					// timedwait, while 200 ms uses msleep.
					if (mm_time.MM_MSEC_PER_SEC < _nearby_time)
					{
						signal_locker.lock();
						signal_cond.timedwait(_nearby_time);
						signal_locker.unlock();
						break;
					}

					mm_time.mm_msleep(_nearby_time);
				}

			} while (false);
		}
	}

	public void signal()
	{
		signal_locker.lock();
		signal_pending = 1;
		signal_cond.signal();
		signal_locker.unlock();
	}

	public void start()
	{
		// A task that was shut down moves to closed instead of motion, so the thread started below
		// leaves signal_wait at once.
		state = (mm_thread.ts_finish == state ? mm_thread.ts_closed : mm_thread.ts_motion);
		signal_thread.start(new __static_signal_task_poll_wait_thread(this));
	}

	public void interrupt()
	{
		state = mm_thread.ts_closed;
		// This wakes a worker waiting on the condition so it rechecks state; a worker in a short
		// msleep sees the change only when the sleep ends.
		this.signal();
	}

	public void shutdown()
	{
		state = mm_thread.ts_finish;
		this.signal();
	}

	public void join()
	{
		signal_thread.join();
	}

	static final class __static_signal_task_poll_wait_thread implements Runnable
	{
		public mm_signal_task p = null;

		__static_signal_task_poll_wait_thread(mm_signal_task _p)
		{
			p = _p;
		}

		@Override
		public void run()
		{
			p.signal_wait();
		}
	}
}
