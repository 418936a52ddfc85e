/*
 * Enum supplies two codes, TEXT_CURSOR (0) and TEXT_ENTIRE (1); init and destroy do nothing.
 */
package org.mm.flake;

public class mm_content_text
{
	public class Enum
	{
		public static final int TEXT_CURSOR = 0;
		public static final int TEXT_ENTIRE = 1;
	}

	public String t = null;
	public int c = 0;
	public int l = 0;
	public int r = 0;
	public int v = 0;

	public void init()
	{
	}
	
	public void destroy()
	{
	}
}
