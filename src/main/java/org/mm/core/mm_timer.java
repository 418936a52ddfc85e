/*
 * Pause helpers that do nothing for 0, wait on a condition that can be signalled for pauses over
 * one second, and sleep for shorter pauses. They return the timedwait code, or 0 when no wait on
 * the condition ran.
 */
package org.mm.core;

/*mm_timer*/
public class mm_timer
{
	public static int mm_timedwait_msec_nearby(mm_thread.cond signal_cond,mm_thread.mutex signal_mutex, int _nearby_time)
	{
		int rt = 0;

		do
		{
			if (0 == _nearby_time)
			{
				break;
			}

			// For example, 1500 ms waits on the condition, 800 ms sleeps, and 0 returns at once.
			if (mm_time.MM_MSEC_PER_SEC < _nearby_time)
			{
				signal_mutex.lock();
				rt = signal_cond.timedwait(_nearby_time);
				signal_mutex.unlock();

				break;
			}

			mm_time.mm_msleep(_nearby_time);

		} while (false);

		return rt;
	}

	public static int mm_timedwait_usec_nearby(mm_thread.cond signal_cond,mm_thread.mutex signal_mutex, int _nearby_time)
	{
		int rt = 0;
		
		do
		{
			if (0 == _nearby_time)
			{
				break;
			}
			
			if (mm_time.MM_USEC_PER_SEC < _nearby_time)
			{
				signal_mutex.lock();
				// The time is converted to milliseconds for the wait, so 2500000 µs waits 2500 ms.
				rt = signal_cond.timedwait(_nearby_time/1000);
				signal_mutex.unlock();

				break;
			}
			
			mm_time.mm_usleep(_nearby_time);
			
		} while (false);

		return rt;
	}

}
