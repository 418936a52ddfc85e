package org.mm.flake;

import android.os.Looper;
import android.util.Log;

import org.mm.core.mm_thread;

/**
 * The engine's internal thread: one thread with its own Looper that serves its mm_flake_handler
 * from init() until destroy(), so work posted before start() runs too. start, interrupt and
 * shutdown set the state 1, 0, 2; join waits while the state is 1.
 */
public class mm_flake_thread
{
	private static final String TAG = mm_flake_thread.class.getSimpleName();

	public mm_flake_handler d_flake_handler = new mm_flake_handler();
	public mm_thread.mutex d_signal_mutex = new mm_thread.mutex();
	public mm_thread.cond d_signal_cond = new mm_thread.cond(d_signal_mutex);
	public Thread d_thread = null;
	/**
	 * Volatile because it is written on the looper thread and read by destroy on the caller's
	 * thread.
	 */
	public volatile Looper d_looper = null;
	public int d_state = mm_thread.ts_closed;

	public void init()
	{
		d_flake_handler.init();
		d_signal_mutex.init();
		d_signal_cond.init();
		d_state = mm_thread.ts_closed;
		d_thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Looper.prepare();
				d_looper = Looper.myLooper();
				d_flake_handler.attach_current_thread();
				Looper.loop();
				// Runs once the loop ends after quitSafely.
				d_flake_handler.detach_current_thread();
			}
		}, TAG);
		d_thread.start();

		Log.i(TAG, TAG + " init succeed.");
	}

	/**
	 * Quits the Looper once the posts already queued have run, and waits for the thread to end.
	 */
	public void destroy()
	{
		// Waits until the Looper is published or the thread has died, so destroy never skips
		// quitting a Looper that is about to start.
		while (null == d_looper && d_thread.isAlive())
		{
			Thread.yield();
		}
		if (null != d_looper)
		{
			d_looper.quitSafely();
		}
		try
		{
			d_thread.join();
		}
		catch (InterruptedException e)
		{
		}
		d_looper = null;
		d_thread = null;
		d_flake_handler.destroy();
		d_signal_mutex.destroy();
		d_signal_cond.destroy();
		d_state = mm_thread.ts_closed;

		Log.i(TAG, TAG + " destroy succeed.");
	}

	public mm_flake_handler get_flake_handler()
	{
		return d_flake_handler;
	}

	public void post_asyn(Runnable runnable)
	{
		d_flake_handler.post_asyn(runnable);
	}

	public void start()
	{
		// After shutdown, start gives closed rather than motion.
		d_state = mm_thread.ts_finish == d_state ? mm_thread.ts_closed : mm_thread.ts_motion;
	}

	public void interrupt()
	{
		d_state = mm_thread.ts_closed;
		d_signal_mutex.lock();
		d_signal_cond.signal();
		d_signal_mutex.unlock();
	}

	public void shutdown()
	{
		d_state = mm_thread.ts_finish;
		d_signal_mutex.lock();
		d_signal_cond.signal();
		d_signal_mutex.unlock();
	}

	public void join()
	{
		d_signal_mutex.lock();
		// Rechecked after each wake, so only interrupt or shutdown end the wait.
		while (mm_thread.ts_motion == d_state)
		{
			d_signal_cond.await();
		}
		d_signal_mutex.unlock();
	}
}
