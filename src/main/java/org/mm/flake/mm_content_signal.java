/*
 * Holds dbm and level ints; init and destroy do nothing.
 */
package org.mm.flake;

public class mm_content_signal
{
	public int dbm = 0;
	public int level = 0;

	public void init()
	{
	}
	
	public void destroy()
	{
	}
}
