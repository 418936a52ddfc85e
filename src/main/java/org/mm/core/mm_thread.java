/*
 * Thin wrappers over java.util.concurrent. mutex is a ReentrantLock, cond is a Condition created
 * from a mutex's lock, and mm_thread runs one Runnable on a new Thread and joins it. init and
 * destroy on mutex and cond do nothing.
 */
package org.mm.core;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/*mm_thread*/
public class mm_thread
{
	public final static int ts_closed = 0;
	public final static int ts_motion = 1;
	public final static int ts_finish = 2;

	public static class mutex
	{
		public ReentrantLock impl = new ReentrantLock();

		public void init()
		{

		}

		public void destroy()
		{

		}

		public void lock()
		{
			impl.lock();
		}

		public void unlock()
		{
			impl.unlock();
		}
	}

	public static class cond
	{
		public Condition impl = null;

		public cond(mutex m)
		{
			// The condition is bound to this mutex's lock, so callers must hold that mutex around
			// await, signal and timedwait.
			impl = m.impl.newCondition();
		}

		public void init()
		{

		}

		public void destroy()
		{

		}

		public void signal()
		{
			impl.signal();
		}

		public void await()
		{
			try
			{
				// An interrupt or any other exception ends the wait silently, and the wait can
				// also return without a signal, so callers recheck their own flag afterwards.
				impl.await();
			}
			catch (Exception e)
			{
			}
		}

		/**
		 * This returns 0 both after a wake-up and after a timeout; it returns -1 only if await
		 * threw.
		 */
		public int timedwait(long milliseconds)
		{
			int code = -1;

			do
			{
				try
				{
					impl.await(milliseconds, TimeUnit.MILLISECONDS);
					code = 0;
				}
				catch (Exception e)
				{
					break;
				}
			} while (false);

			return code;
		}
	}

	public ReentrantLock cond_locker = new ReentrantLock();
	public Condition cond_not_null = cond_locker.newCondition();

	public Thread work_thread = null;

	public mm_thread()
	{
	}

	public void init()
	{
		work_thread = null;
	}

	public void destroy()
	{
		work_thread = null;
	}

	public void start(Runnable runnable)
	{
		work_thread = new Thread(runnable);
		work_thread.start();
	}

	public void join()
	{
		try
		{
			// work_thread is set only by start, so start must come first; an interrupt while
			// joining is ignored.
			work_thread.join();
		}
		catch (Exception e)
		{
		}
	}

}
