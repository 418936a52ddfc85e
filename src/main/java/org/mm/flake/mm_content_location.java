/*
 * Holds accuracy, latitude, longitude, altitude and a timestamp; init and destroy are empty.
 */
package org.mm.flake;

public class mm_content_location
{
	public float accuracy = 0.0f;
	public double latitude = 0.0f;
	public double longitude = 0.0f;
	public double altitude = 0.0f;
	public long timestamp = 0;

	public void init()
	{
	}
	
	public void destroy()
	{
	}
}
