/*
 * Holds one GPS sample (speed, position, elevation and UTC time parts), which AutoMeter reads to
 * draw the meter.
 */
package com.evtenor.app.camorama.gdata;

public class GPSData
{
	public double	speed			= 0;
	public double	latitude		= 0;
	public double	longitude		= 0;
	public double	elevation		= 0;

	public int		timeUTCYear		= 0;
	public int		timeUTCMonth	= 0;
	public int		timeUTCDay		= 0;
	public int		timeUTCHour		= 0;
	public int		timeUTCMinute	= 0;
	public int		timeUTCSecond	= 0;


	GPSData()
	{

	}
}
