/*
 * Returns a fresh day.month.year, 24-hour formatter on every call, using the JVM's default time
 * zone and locale, so callers can use it without synchronizing.
 */
package com.renretec.aggregate.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Date helpers.
 */
public class DateUtils
{
	private static final String DATE_TIME_PATTERN = "dd.MM.yyyy HH:mm:ss";
	
	/**
	 * A new formatter for dates with time of day, e.g. "31.12.2015 23:59:30". A new instance is made
	 * on each call, as formatters are not thread-safe.
	 */
	public static DateFormat createDateFormatter()
	{
		return new SimpleDateFormat(DATE_TIME_PATTERN);
	}
}
