/*
 * Holds one int orientation value; init and destroy do nothing.
 */
package org.mm.flake;

public class mm_content_orientation
{
	public int orientation = 0;

	public void init()
	{
	}
	
	public void destroy()
	{
	}
}
