/*
 * Checks that applyProperties on a channel that already holds samples rebuilds it with the new
 * settings. The earlier rows survive and later updates go on in sequence. Properties with equal
 * bounds are refused with IllegalArgumentException, and the previous properties stay in force.
 */
package com.renretec.linkserver.spc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renretec.aggregate.common.datatable.DataTable;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;

/**
 * New properties rebuild an open channel keeping its samples; invalid bounds are refused.
 */
public class TestStatsModifying extends BaseTestStats {

    @Test
    public void testRebuildKeepsData() {
        for (int i = 0; i < 3; i++) {
            // Values 1, 2 and 3 at three consecutive minutes, stored before the rebuild.
            stats.update(i + 1, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, i));
        }
        // Two hours in milliseconds for minutelyStats; together with setTotal this changes the
        // channel's layout, which forces a rebuild.
        prop.setMinutelyStats(2 * 60 * 60 * 1000L);
        prop.setTotal(true);
        stats.applyProperties(prop);
        assertEquals(prop, stats.getProperties());
        // The next minute after the rebuild, showing that the rebuilt channel still accepts
        // updates in time order.
        stats.update(4, DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 3));

        DataTable minutes = stats.getRawStats(StatsRate.MINUTELY);
        assertTrue(minutes.getFormat().hasField(ChannelProperties.F_TOTAL));
        // Three rows from before the rebuild and one from after; the loop checks they keep their
        // times and values 1 to 4.
        assertEquals(4, minutes.getRecordCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, i), minutes.getRecord(i).getDate("endDate"));
            assertEquals(i + 1f, minutes.getRecord(i).getFloat(ChannelProperties.F_AVERAGE), 0f);
        }
    }

    @Test
    public void testMinNotBelowMaxIsRefused() {
        // A copy built from prop's record, so prop stays unchanged for the comparison after the
        // refusal.
        ChannelProperties bad = new ChannelProperties(prop.toDataRecord());
        bad.setOutOfRangeValuesHandling(ChannelProperties.OUT_OF_RANGE_DISCARD);
        // The minimum equals the maximum; the bounds are in effect because discard handling is set
        // above.
        bad.setMinValue(10f);
        bad.setMaxValue(10f);
        try {
            stats.applyProperties(bad);
            fail("min equal to max must be refused");
        } catch (IllegalArgumentException expected) {
            // A refused apply leaves the previous properties in place.
            assertEquals(prop, stats.getProperties());
        }
    }
}
