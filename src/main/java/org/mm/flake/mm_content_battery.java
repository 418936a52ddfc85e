/*
 * Holds battery fields; init and destroy are empty, so values keep their defaults.
 */
package org.mm.flake;

public class mm_content_battery
{
	public String technology = "";
	public int voltage = 0;
	public int health = 0;
	public int level = 0;
	public int scale = 0;
	public int pluged = 0;
	public int status = 0;
	public int temperature = 0;

	public void init()
	{
	}
	
	public void destroy()
	{
	}
}
