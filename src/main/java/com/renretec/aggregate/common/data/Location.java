/*
 * An immutable latitude and longitude pair; toString joins them with a comma, so new Location(1.5,
 * -2.0) prints "1.5,-2.0".
 */
package com.renretec.aggregate.common.data;

/**
 * A geographic position in degrees.
 */
public class Location
{
	private final double latitude;
	
	private final double longitude;
	
	public Location(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public double getLatitude()
	{
		return latitude;
	}
	
	public double getLongitude()
	{
		return longitude;
	}
	
	@Override
	public String toString()
	{
		return latitude + "," + longitude;
	}
}
