/*
 * Uses the statistics channel set up by BaseTestStats. After one update the archives exist, and
 * findBaseRate is asked which rate should feed a consolidation over a period given in seconds. The
 * second test changes the archive lengths through the channel properties and applies them before
 * asking again.
 */
package com.renretec.linkserver.spc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.Test;
import org.rrd4j.ConsolFun;

/**
 * A period is aggregated from the finest lower rate whose archive spans more than the period.
 */
public class TestFindBaseRate extends BaseTestStats {

    /**
     * In milliseconds, the unit the archive-length setters take here.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    @Test
    public void testNextFinerRateServes() throws IOException {
        stats.update(1, SOME_MINUTE_IN_FUTURE);
        // 60 minute rows span 3660 s > 3600 s; 24 hour rows span 90000 s > 86400 s.
        assertEquals(StatsRate.MINUTELY, stats.findBaseRate(StatsRate.HOURLY, ConsolFun.AVERAGE, 3600));
        assertEquals(StatsRate.HOURLY, stats.findBaseRate(StatsRate.DAILY, ConsolFun.MAX, 86400));
        // No rate can serve a minute period, so the result is null.
        assertNull(stats.findBaseRate(StatsRate.MINUTELY, ConsolFun.AVERAGE, 60));
    }

    @Test
    public void testShortOrMissingArchivesAreSkipped() throws IOException {
        prop.setMinutelyStats(2 * DAY_MS);
        // A length of 0 leaves the channel with no hourly archive.
        prop.setHourlyStats(0L);
        stats.applyProperties(prop);
        stats.update(1, SOME_MINUTE_IN_FUTURE);
        // No hourly archive: the day is served by 2880 minute rows.
        assertEquals(StatsRate.MINUTELY, stats.findBaseRate(StatsRate.DAILY, ConsolFun.AVERAGE, 86400));

        prop.setMinutelyStats(30 * 60 * 1000L);
        stats.applyProperties(prop);
        // 30 minute rows span 1860 s, too short for an hour.
        assertNull(stats.findBaseRate(StatsRate.HOURLY, ConsolFun.AVERAGE, 3600));
    }
}
