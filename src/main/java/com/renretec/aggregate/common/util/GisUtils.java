/*
 * Combines Mercator tile-to-degree math with reading a context's location variable.
 * isLocationProvider only checks that the variable is defined. getLocation reads its record and
 * builds a Location only when both values are present.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Location;
import com.renretec.aggregate.common.datatable.DataTable;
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
		// tileSize cancels out, since pixelY / worldPixels equals y / 2^zoom. At zoom 0, y 0 gives
		// n = π and about 85.05° north, y 0.5 gives 0°, and y 1 gives about 85.05° south.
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
		// Linear in x: at zoom 1, x 0 gives -180°, x 1 gives 0° and x 2 gives 180°.
		return pixelX / worldPixels * 360.0 - 180.0;
	}
	
	/**
	 * Name of the variable (of VFT_LOCATION) holding where a context's object is.
	 */
	public static final String V_LOCATION = "location";
	
	/**
	 * Whether the context tells where its object is (has the location variable).
	 */
	public static boolean isLocationProvider(Context con, CallerController caller)
	{
		return con.getVariableDefinition(V_LOCATION, caller) != null;
	}
	
	/**
	 * Where the context's object is, or null when unknown.
	 */
	public static Location getLocation(Context con, CallerController caller) throws ContextException
	{
		DataTable value = con.getVariable(V_LOCATION, caller);
		// A missing or empty table is treated as an unknown location, not as an error.
		if (value == null || value.getRecordCount() == 0)
		{
			return null;
		}
		Number latitude = (Number) value.rec().getValue("latitude");
		Number longitude = (Number) value.rec().getValue("longitude");
		// If either value is null the result is null, so a half-known position is reported as
		// unknown.
		return latitude != null && longitude != null ? new Location(latitude.doubleValue(), longitude.doubleValue()) : null;
	}
}
