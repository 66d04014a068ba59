/*
 * Keeps only the last sample's time and value. process() is synchronized, so samples of one series
 * may arrive from several threads while that pair is read and replaced under one lock.
 */
package com.renretec.aggregate.common.util;

/**
 * Turns a series of timed samples into chart values according to the series change type, in the
 * manner of round-robin database data sources: 0 (gauge) keeps each value, 1 (counter) gives the
 * per-second rate of growth of a counter that wraps at 2^32 (or 2^64), 2 (derive) gives the signed
 * per-second rate of change, 3 (absolute) gives the value divided by the seconds since the previous
 * sample. One processor follows one series, since it remembers the previous sample.
 */
public class ChangeProcessor
{
	private static final int TYPE_GAUGE = 0;
	private static final int TYPE_COUNTER = 1;
	private static final int TYPE_DERIVE = 2;
	private static final int TYPE_ABSOLUTE = 3;
	
	private static final double WRAP_32_BIT = Math.pow(2, 32);
	private static final double WRAP_64_BIT = Math.pow(2, 64);
	
	private final int type;
	
	private Long previousTime;
	
	private double previousValue;
	
	public ChangeProcessor(int type)
	{
		this.type = type;
	}
	
	/**
	 * Returns the chart value of a sample taken at the given time (in milliseconds). Returns null when
	 * no value can be given yet: for counter and derive types on the first sample, and for the rate
	 * types when the sample is not later than the previous one.
	 */
	public synchronized Number process(long time, double value)
	{
		Long lastTime = previousTime;
		double lastValue = previousValue;
		
		// The new sample becomes the reference before any check. Even a sample that yields null,
		// such as one with an older timestamp, is the base for the next rate.
		previousTime = time;
		previousValue = value;
		
		switch (type)
		{
			case TYPE_COUNTER:
			case TYPE_DERIVE:
			{
				if (lastTime == null || time <= lastTime)
				{
					return null;
				}
				
				double delta = value - lastValue;
				
				// Example: previous value 4294967290, new value 10, taken 2000 ms apart. The delta
				// of -4294967280 plus 2^32 gives 16, so the result is 8 per second. A drop larger
				// than 2^32 also takes the second step, adding 2^64 in total.
				if (type == TYPE_COUNTER && delta < 0)
				{
					// The counter has wrapped around: first assume a 32-bit counter, then a 64-bit one.
					delta += WRAP_32_BIT;
					
					if (delta < 0)
					{
						delta += WRAP_64_BIT - WRAP_32_BIT;
					}
				}
				
				// The interval is in seconds, not milliseconds: a rise of 50 over 500 ms gives 100
				// per second.
				return delta / seconds(time - lastTime);
			}
			
			case TYPE_ABSOLUTE:
			{
				// The first sample has no interval to spread over and is kept as it is.
				if (lastTime == null)
				{
					return value;
				}
				
				if (time <= lastTime)
				{
					return null;
				}
				
				return value / seconds(time - lastTime);
			}
			
			// Any unknown type code falls through to default and is treated like a gauge.
			case TYPE_GAUGE:
			default:
				return value;
		}
	}
	
	private static double seconds(long millis)
	{
		return millis / 1000.0;
	}
}
