/*
 * Static helpers with no shared state: equality and number conversion for loosely typed values,
 * whole-stream reading, and icon ids of the form base_NxN for tray and window icons.
 */
package com.renretec.aggregate.common.util;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.SystemTray;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.renretec.aggregate.common.resource.ResourceManager;

/**
 * General helpers: null-safe comparison, number conversion, stream reading and icon ids.
 */
public class Util
{
	private static final int DEFAULT_TRAY_ICON_SIZE = 16;
	
	/**
	 * Null-safe equality: two nulls are equal, a null never equals a non-null value.
	 */
	public static boolean equals(Object first, Object second)
	{
		if (first == null)
		{
			return second == null;
		}
		
		// Equality is decided by first.equals, so values of different types differ even when
		// numerically equal: Integer 1 and Long 1 are not equal.
		return first.equals(second);
	}
	
	/**
	 * Converts a value to a number. Numbers are returned as they are, booleans give 1 or 0, dates give
	 * their time in milliseconds, and anything else is parsed from its trimmed string form (a whole
	 * number as Long, otherwise as Double). A null or unconvertible value gives null if allowNull is
	 * set, and 0 otherwise; with validate set, an unconvertible value (or a null one that is not
	 * allowed) throws IllegalArgumentException instead.
	 */
	public static Number convertToNumber(Object value, boolean validate, boolean allowNull)
	{
		Number result = null;
		
		if (value instanceof Number)
		{
			// A Number is returned unconverted and keeps its type; a Boolean gives Integer 1 or 0,
			// and a Date gives a Long.
			return (Number) value;
		}
		else if (value instanceof Boolean)
		{
			result = ((Boolean) value).booleanValue() ? 1 : 0;
		}
		else if (value instanceof Date)
		{
			result = ((Date) value).getTime();
		}
		else if (value != null)
		{
			result = parseNumber(value.toString().trim());
		}
		
		if (result != null)
		{
			return result;
		}
		
		// Only a null value can return null at this step; an unparsable string such as "abc" goes
		// on to the validate check, then to null or 0 depending on allowNull.
		if (value == null && allowNull)
		{
			return null;
		}
		
		if (validate)
		{
			throw new IllegalArgumentException("Cannot convert to number: " + value);
		}
		
		return allowNull ? null : Integer.valueOf(0);
	}
	
	private static Number parseNumber(String s)
	{
		try
		{
			// Long is tried first so that whole numbers keep exact values: "42" gives Long 42,
			// while "4.5" or "99999999999999999999" (too large for a long) falls through to
			// Double.
			return Long.valueOf(s);
		}
		catch (NumberFormatException ex)
		{
			// Not a whole number: tried as a decimal below
		}
		
		try
		{
			return Double.valueOf(s);
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
	}
	
	/**
	 * Tells whether a number has a fractional type (Float, Double or BigDecimal) rather than an
	 * integral one.
	 */
	public static boolean isFloatingPoint(Number value)
	{
		return value instanceof Float || value instanceof Double || value instanceof BigDecimal;
	}
	
	/**
	 * Reads a stream to its end and closes it.
	 */
	public static byte[] readStream(InputStream is) throws IOException
	{
		try (InputStream in = is)
		{
			// try-with-resources closes the stream even when reading throws; readAllBytes reads
			// until the end of the stream.
			return in.readAllBytes();
		}
	}
	
	/**
	 * Icon id of the given base name in the size of the system tray icons, e.g. "tray_16x16". The
	 * size is 16 pixels if the system has no tray.
	 */
	public static String getTrayIconId(String base)
	{
		int size = DEFAULT_TRAY_ICON_SIZE;
		
		if (SystemTray.isSupported())
		{
			Dimension traySize = SystemTray.getSystemTray().getTrayIconSize();
			// The smaller side of the tray icon size is used, so a 24 by 22 tray gives
			// "base_22x22".
			size = Math.min(traySize.width, traySize.height);
		}
		
		return base + "_" + size + "x" + size;
	}
	
	/**
	 * Returns the images of an icon in the given sizes, each named <base>_<size>x<size>.
	 */
	public static List<Image> getIconImages(String base, List<Integer> sizes)
	{
		List<Image> images = new ArrayList<Image>();
		for (Integer size : sizes)
		{
			images.add(ResourceManager.getImageIcon(base + "_" + size + "x" + size).getImage());
		}
		return images;
	}
}
