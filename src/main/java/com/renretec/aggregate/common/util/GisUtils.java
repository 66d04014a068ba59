package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Geographic helpers. Map tiles use the spherical Mercator projection: at zoom level z the world
 * is 2^z tiles wide and high, tile (0, 0) being the north-west corner.
 */
public class GisUtils
{
	/**
	 * Format of a location: latitude and longitude in degrees, null when unknown.
	 */
	public static final TableFormat VFT_LOCATION = new TableFormat(1, 1, "<latitude><E><F=N><D=" + Cres.get().getString("latitude") + ">").addField("<longitude><E><F=N><D=" + Cres.get().getString("longitude") + ">");
	
	/**
	 * Latitude in degrees of a tile row coordinate (fractions allowed: y + 0.5 is a tile's middle).
	 */
	public static double tileYToLat(double y, int zoom, int tileSize)
	{
		double worldPixels = tileSize * Math.pow(2, zoom);
		double pixelY = y * tileSize;
		double n = Math.PI - 2 * Math.PI * pixelY / worldPixels;
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}
	
	/**
	 * Longitude in degrees of a tile column coordinate (fractions allowed).
	 */
	public static double tileXToLon(double x, int zoom, int tileSize)
	{
		double worldPixels = tileSize * Math.pow(2, zoom);
		double pixelX = x * tileSize;
		return pixelX / worldPixels * 360.0 - 180.0;
	}
}
