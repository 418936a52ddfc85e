/*
 * Holds three four-element double rectangles, a long surface value and a state coded by Enum as
 * state_show or state_hide. init and destroy both zero every rectangle element and leave surface
 * and state untouched.
 */
package org.mm.flake;

import java.util.Arrays;

public class mm_content_input_method
{
	public class Enum
	{
		public static final int state_show = 0;
		public static final int state_hide = 1;
	}

	public double[] screen_rect = new double[4];
	public double[] extern_rect = new double[4];
	public double[] window_rect = new double[4];
	public long surface = 0;
	public int state = 0;

	public void init()
	{
		Arrays.fill(screen_rect, 0, 4, 0.0);
		Arrays.fill(extern_rect, 0, 4, 0.0);
		Arrays.fill(window_rect, 0, 4, 0.0);
	}
	
	public void destroy()
	{
		Arrays.fill(screen_rect, 0, 4, 0.0);
		Arrays.fill(extern_rect, 0, 4, 0.0);
		Arrays.fill(window_rect, 0, 4, 0.0);
	}
}
