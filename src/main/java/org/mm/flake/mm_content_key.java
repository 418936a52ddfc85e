/*
 * Holds two ints, key and text; init and destroy do nothing.
 */
package org.mm.flake;

public class mm_content_key
{
	public int key = 0;
	public int text = 0;

	public void init()
	{
	}
	
	public void destroy()
	{
	}
}
