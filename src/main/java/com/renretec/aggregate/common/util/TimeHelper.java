/*
 * Looks up fixed-length time units by numeric code. Each code is the index of its unit in UNITS,
 * and the same shared unit instance is returned every time.
 */
package com.renretec.aggregate.common.util;

/**
 * Time units by their codes: 0 millisecond, 1 second, 2 minute, 3 hour, 4 day, 5 week, 6 month,
 * 7 quarter, 8 year.
 */
public class TimeHelper
{
	/**
	 * Lengths are longs because larger units pass the int range: DAY is 86,400,000 ms and YEAR is
	 * 365 × 86,400,000 = 31,536,000,000 ms.
	 */
	private static final long MILLISECOND = 1L;
	private static final long SECOND = 1000L * MILLISECOND;
	private static final long MINUTE = 60L * SECOND;
	private static final long HOUR = 60L * MINUTE;
	private static final long DAY = 24L * HOUR;
	private static final long WEEK = 7L * DAY;
	private static final long MONTH = 30L * DAY;
	private static final long QUARTER = 3L * MONTH;
	private static final long YEAR = 365L * DAY;
	
	/**
	 * Order matters, because a unit's position must equal its code; for example, getTimeUnit(2)
	 * returns the MINUTE unit of 60,000 ms.
	 */
	private static final TimeUnit[] UNITS = { new TimeUnit(MILLISECOND), new TimeUnit(SECOND), new TimeUnit(MINUTE), new TimeUnit(HOUR), new TimeUnit(DAY), new TimeUnit(WEEK),
			new TimeUnit(MONTH), new TimeUnit(QUARTER), new TimeUnit(YEAR) };
	
	/**
	 * The unit with the given code. An unknown code throws IllegalArgumentException.
	 */
	public static TimeUnit getTimeUnit(int unit)
	{
		if (unit < 0 || unit >= UNITS.length)
		{
			throw new IllegalArgumentException("Unknown time unit: " + unit);
		}
		
		return UNITS[unit];
	}
	
	/**
	 * A time unit of fixed length. Months count as 30 days, quarters as 90 and years as 365.
	 */
	public static class TimeUnit
	{
		private final long length;
		
		private TimeUnit(long length)
		{
			this.length = length;
		}
		
		/**
		 * Length of the unit in milliseconds.
		 */
		public long getLength()
		{
			return length;
		}
	}
}
