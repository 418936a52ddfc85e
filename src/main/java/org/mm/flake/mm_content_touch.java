/*
 * Holds one touch point: motion id, tap count, a phase coded by touch_phase as began 0, moved 1,
 * ended 2 or cancel 3, button mask, absolute x, y and z, force, radii, size and timestamp.
 */
package org.mm.flake;

public class mm_content_touch
{
	public class touch_phase
	{
		public static final int TOUCH_BEGAN = 0;
		public static final int TOUCH_MOVED = 1;
		public static final int TOUCH_ENDED = 2;
		public static final int TOUCH_CANCEL = 3;
	}

	public int motion_id = 0;
	public int tap_count = 0;
	public int phase = 0;
	public int button_mask = 0;
	public double abs_x = 0.0;
	public double abs_y = 0.0;
	public double abs_z = 0.0;
	public double force_value = 1.0;
	public double force_maximum = 1.0;
	public double major_radius = 1.0;
	public double minor_radius = 1.0;
	public double size_value = 0.0;
	public long timestamp = 0;
	
	public void init()
	{
	}
	
	public void destroy()
	{
	}
}
