/*
 * Fills one hour with values 1 to 60 and reads getAggregatedStats, which has a minutely, an hourly
 * and a daily record, each tagged with its rate's time unit in "period". The test checks what each
 * one is built from. Total is enabled before the samples, so the hourly record carries it.
 */
package com.renretec.linkserver.spc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;

/**
 * Aggregated results of one filled hour: the last minute, the hour from its minutes, and no daily
 * result while less than xff of the day is known.
 */
public class TestStatsResults extends BaseTestStats {

    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    @Test
    public void testOneFilledHour() {
        // Enables the total function before any sample, so every rate has a total column.
        prop.setTotal(true);
        stats.applyProperties(prop);
        // Aligned to rrd4j's day boundary, so the minutes 1..60 fill exactly one hourly row.
        Date hourStart = new Date(SOME_MINUTE_IN_FUTURE.getTime() / DAY_MS * DAY_MS);
        // Value i ends minute i after midnight, so minute 60 closes the first hour.
        for (int i = 1; i <= 60; i++) {
            stats.update(i, DateUtils.addMinutes(hourStart, i));
        }

        DataTable results = stats.getAggregatedStats();
        assertEquals(3, results.getRecordCount());

        DataRecord minute = results.getRecord(0);
        assertEquals(StatsRate.MINUTELY.getTimeUnit(), minute.getInt("period").intValue());
        // The minutely result is the last minute only, so all three functions give 60.
        assertEquals(60f, minute.getFloat("average"), 0f);
        assertEquals(60f, minute.getFloat("minimum"), 0f);
        assertEquals(60f, minute.getFloat("maximum"), 0f);

        DataRecord hour = results.getRecord(1);
        assertEquals(StatsRate.HOURLY.getTimeUnit(), hour.getInt("period").intValue());
        // Built from the 60 minutes: mean (1+60)/2 = 30.5, minimum 1, maximum 60.
        assertEquals(30.5f, hour.getFloat("average"), 0f);
        assertEquals(1f, hour.getFloat("minimum"), 0f);
        assertEquals(60f, hour.getFloat("maximum"), 0f);
        // The sum 1+...+60 is 1830, and it is multiplied by 60, which is the number of seconds in
        // each minute step.
        assertEquals(1830f * 60, hour.getFloat("total"), 0f);

        DataRecord day = results.getRecord(2);
        assertEquals(StatsRate.DAILY.getTimeUnit(), day.getInt("period").intValue());
        // With one hour out of 24 known, the daily record holds nulls rather than numbers.
        assertNull(day.getFloat("average"));
        assertNull(day.getFloat("maximum"));
    }
}
