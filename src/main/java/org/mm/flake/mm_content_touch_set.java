/*
 * Holds a touch array and a separate size count; init and destroy are empty.
 */
package org.mm.flake;

public class mm_content_touch_set
{
	public int size = 0;
	public mm_content_touch[] touchs = null;

	public void init()
	{
	}
	
	public void destroy()
	{
	}
}
