package org.mm.core;

public class mm_timezone
{
	/*
	 * Mirrors the C struct timezone:
	 * struct timezone {
	 * int tz_minuteswest;
	 * int tz_dsttime;
	 * };
	 */
	public int tz_minuteswest = 0;
	/**
	 * Filled by mm_gettimeofday from the default zone's DST savings, in milliseconds.
	 */
	public int tz_dsttime = 0;

	public void init()
	{
		tz_minuteswest = 0;
		tz_dsttime = 0;
	}

	public void destroy()
	{
		tz_minuteswest = 0;
		tz_dsttime = 0;
	}
}
