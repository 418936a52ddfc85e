/*
 * Holds a sensor reading: type, accuracy, Sensor, timestamp and a values array, initially null.
 */
package org.mm.flake;

import android.hardware.Sensor;

public class mm_content_sensor
{
	public int type = 0;
	public int accuracy = 0;
	public Sensor sensor = null;
	public long timestamp = 0;
	public float[] values = null;

	public void init()
	{
	}
	
	public void destroy()
	{
	}
}
