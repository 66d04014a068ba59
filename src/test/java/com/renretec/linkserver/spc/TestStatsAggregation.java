/*
 * Feeds one channel a full day of minute samples through update, then reads the HOURLY and DAILY
 * raw tables and the aggregated result. Each coarser rate is checked against values worked out
 * from the finer one. The stats object and SOME_MINUTE_IN_FUTURE come from BaseTestStats.
 */
package com.renretec.linkserver.spc;

import static org.junit.Assert.assertEquals;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;

/**
 * One day of minute samples is consolidated into 24 hourly rows and one daily row.
 */
public class TestStatsAggregation extends BaseTestStats {

    /**
     * Dividing a millisecond time by this and multiplying back floors it to the UTC midnight of
     * its day, because epoch milliseconds count whole days from a UTC midnight.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    @Test
    public void testMinutesToHoursToDay() {
        Date dayStart = new Date(SOME_MINUTE_IN_FUTURE.getTime() / DAY_MS * DAY_MS);
        // In hour h the samples alternate 10h and 10h+1.
        for (int i = 0; i < 24 * 60; i++) {
            // Sample i ends minute i+1, so the last sample falls exactly on the next midnight and
            // the 24th hour closes. For example, i=61 is hour 1 and odd, so the value is 11 at
            // dayStart plus 62 minutes.
            stats.update(i / 60 * 10 + i % 2, DateUtils.addMinutes(dayStart, i + 1));
        }

        DataTable hours = stats.getRawStats(StatsRate.HOURLY);
        assertEquals(24, hours.getRecordCount());
        for (int h = 0; h < 24; h++) {
            DataRecord row = hours.getRecord(h);
            assertEquals(DateUtils.addHours(dayStart, h + 1), row.getDate("endDate"));
            // Each hour has 30 samples of 10h and 30 of 10h+1, so its mean is 10h+0.5.
            assertEquals(10f * h + 0.5f, row.getFloat("average"), 0f);
            assertEquals(10f * h, row.getFloat("minimum"), 0f);
            assertEquals(10f * h + 1, row.getFloat("maximum"), 0f);
        }

        DataTable days = stats.getRawStats(StatsRate.DAILY);
        assertEquals(1, days.getRecordCount());
        DataRecord day = days.rec();
        assertEquals(dayStart, day.getDate("startDate"));
        assertEquals(DateUtils.addDays(dayStart, 1), day.getDate("endDate"));
        // The mean of the hourly averages 0.5, 10.5, ..., 230.5 is (0.5+230.5)/2 = 115.5. The
        // maximum 231 is 10*23+1, from the last hour.
        assertEquals(115.5f, day.getFloat("average"), 0f);
        assertEquals(0f, day.getFloat("minimum"), 0f);
        assertEquals(231f, day.getFloat("maximum"), 0f);

        // The daily result is aggregated from the hourly rows.
        DataRecord daily = stats.getAggregatedStats().getRecord(2);
        // Index 2 is the daily record: aggregated results come in minutely, hourly, daily order.
        assertEquals(115.5f, daily.getFloat("average"), 0f);
        assertEquals(231f, daily.getFloat("maximum"), 0f);
    }
}
