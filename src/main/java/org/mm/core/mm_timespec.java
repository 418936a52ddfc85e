/*
 * Seconds plus nanoseconds pair; init and destroy both reset it to zero.
 */
package org.mm.core;

public class mm_timespec
{
	public long tv_sec = 0;
	public long tv_nsec = 0;
	
	public void init()
	{
		tv_sec = 0;
		tv_nsec = 0;
	}

	public void destroy()
	{
		tv_sec = 0;
		tv_nsec = 0;
	}
}
