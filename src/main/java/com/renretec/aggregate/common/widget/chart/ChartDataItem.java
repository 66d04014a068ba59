/*
 * Holds one time-series point together with how many source values were merged into it. The count
 * is fixed when the item is built and is read back through getCount, so a later merge can weigh
 * the stored value against new ones.
 */
package com.renretec.aggregate.common.widget.chart;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeriesDataItem;

/**
 * A point of a chart time series that also counts the values merged into its period, so that
 * later values can be aggregated with it (an average needs the count).
 */
public class ChartDataItem extends TimeSeriesDataItem
{
	private static final long serialVersionUID = 1L;
	
	private final int count;
	
	public ChartDataItem(RegularTimePeriod period, Number value, int count)
	{
		super(period, value);
		// The count is final, so merging one more value means building a new item with count + 1
		// rather than changing this one.
		this.count = count;
	}
	
	/**
	 * Number of values merged into this point.
	 */
	public int getCount()
	{
		return count;
	}
}
