/*
 * Sleep helpers in seconds, milliseconds and microseconds that ignore interruption, plus a
 * gettimeofday-style call that fills mm_timeval and mm_timezone from the system clock.
 */
package org.mm.core;

import java.util.TimeZone;

public class mm_time
{
	public final static int MM_MSEC_PER_SEC = 1000;
	public final static int MM_USEC_PER_SEC = 1000000;
	public final static int MM_NSEC_PER_SEC = 1000000000;

	public static void mm_ssleep(long seconds)
	{
		try
		{
			Thread.sleep(MM_MSEC_PER_SEC * seconds);
		}
		catch (Exception e)
		{
		}
	}

	public static void mm_msleep(long milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		}
		catch (Exception e)
		{
		}
	}

	public static void mm_usleep(long microseconds)
	{
		try
		{
			// For example, 2500 µs sleeps 2 ms plus 500000 ns.
			long a = microseconds / 1000L;
			long b = microseconds % 1000L;

			Thread.sleep(a, (int) (b * 1000L));
		}
		catch (Exception e)
		{
		}
	}

	public static int mm_gettimeofday(mm_timeval tp, mm_timezone tz)
	{
		long millisecond = System.currentTimeMillis();

		if (tp != null)
		{
			// For example, 1234567 ms gives tv_sec 1234 and tv_usec 567000.
			tp.tv_sec = millisecond / MM_MSEC_PER_SEC;
			tp.tv_usec = (millisecond % MM_MSEC_PER_SEC) * 1000L;
		}

		if (tz != null)
		{
			TimeZone _tz = TimeZone.getDefault();
			tz.tz_dsttime = _tz.getDSTSavings();
			// Both values come from TimeZone in milliseconds: the DST savings, and the zone's
			// offset from UTC at this instant.
			tz.tz_minuteswest = _tz.getOffset(millisecond);
		}

		return 0;
	}
}
