/*
 * Calls preprocess directly to see how single values are turned into stored samples. It then feeds
 * update to check that discarded and unknown samples produce no minute rows. Each group of
 * settings takes effect only through applyProperties.
 */
package com.renretec.linkserver.spc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renretec.aggregate.common.datatable.DataTable;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;

/**
 * Null samples are unknown or zero, out-of-range samples are kept, discarded or clamped, as the
 * channel properties say.
 */
public class TestStatsPreprocessing extends BaseTestStats {

    @Test
    public void testNullAndClamping() {
        // With the base properties, null gives NaN, meaning unknown. No range applies yet, so 150
        // is kept as it is.
        assertTrue(Float.isNaN(stats.preprocess(null)));
        assertEquals(150f, stats.preprocess(150), 0f);

        prop.setNullValuesProcessing(ChannelProperties.NULL_VALUES_ZERO);
        prop.setOutOfRangeValuesHandling(ChannelProperties.OUT_OF_RANGE_REPLACE_WITH_BOUND);
        prop.setMinValue(10f);
        prop.setMaxValue(100f);
        stats.applyProperties(prop);
        // The result is 10, not 0: with zero processing, null becomes 0, which is below the
        // minimum and is replaced by the bound.
        assertEquals(10f, stats.preprocess(null), 0f);
        assertEquals(100f, stats.preprocess(150), 0f);
        // The same bound replacement works on both sides: -5 goes up to 10, 150 above goes down to
        // 100, and 50 stays.
        assertEquals(10f, stats.preprocess(-5), 0f);
        assertEquals(50f, stats.preprocess(50), 0f);
    }

    @Test
    public void testDiscardedAndUnknownSamplesAreNotStored() {
        prop.setOutOfRangeValuesHandling(ChannelProperties.OUT_OF_RANGE_DISCARD);
        prop.setMinValue(0f);
        prop.setMaxValue(100f);
        stats.applyProperties(prop);
        stats.update(50, SOME_MINUTE_IN_FUTURE);
        // With discard handling, 150 lies outside 0 to 100 and gives no row.
        stats.update(150, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 1));
        // Null uses the default processing, so it becomes NaN and gives no row either. The cast
        // chooses the single-value update over the map form.
        stats.update((Number) null, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 2));
        stats.update(70, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 3));

        DataTable minutes = stats.getRawStats(StatsRate.MINUTELY);
        // Four updates give two rows, the minutes holding 50 and 70; the minutes in between have
        // no rows at all.
        assertEquals(2, minutes.getRecordCount());
        assertEquals(SOME_MINUTE_IN_FUTURE, minutes.getRecord(0).getDate("endDate"));
        assertEquals(50f, minutes.getRecord(0).getFloat("average"), 0f);
        assertEquals(DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 3), minutes.getRecord(1).getDate("endDate"));
        assertEquals(70f, minutes.getRecord(1).getFloat("average"), 0f);
    }
}
