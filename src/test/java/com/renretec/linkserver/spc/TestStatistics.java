/*
 * Stores five samples on consecutive minutes in the channel from BaseTestStats and checks them
 * through getKeys, getRawStats and getLastValue. The second test saves the channel with
 * toDataTable, closes it, and builds a new Statistics from the saved record. Reading back the same
 * five rows afterwards shows that the saved state and the file together are enough to reopen the
 * channel.
 */
package com.renretec.linkserver.spc;

import static org.junit.Assert.assertEquals;

import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Collections;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;

/**
 * Samples stored by minute are read back as they were, also after the channel is reopened from
 * its saved state and file.
 */
public class TestStatistics extends BaseTestStats {

    private void storeTenToFifty() {
        for (int i = 0; i < 5; i++) {
            // Sample i is 10(i + 1) at minute i, so the values run 10, 20, 30, 40, 50 and the last
            // value read back is 50.
            stats.update(10 * (i + 1), DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, i));
        }
    }

    private static void assertTenToFifty(DataTable minutes) {
        assertEquals(5, minutes.getRecordCount());
        for (int i = 0; i < 5; i++) {
            // Each row is dated by the end of its minute, and an average over a single sample
            // equals that sample exactly, hence the zero tolerance.
            assertEquals(DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, i), minutes.getRecord(i).getDate("endDate"));
            assertEquals(10f * (i + 1), minutes.getRecord(i).getFloat(ChannelProperties.F_AVERAGE), 0f);
        }
    }

    @Test
    public void testSamplesAreReadBack() {
        storeTenToFifty();
        assertEquals(Collections.singleton(KEY), stats.getKeys());
        assertTenToFifty(stats.getRawStats(StatsRate.MINUTELY));
        assertEquals(50f, stats.getLastValue(null, StatsRate.MINUTELY.getTimeUnit(), 0), 0f);
    }

    @Test
    public void testSamplesSurviveReopening() {
        storeTenToFifty();
        DataTable saved = stats.toDataTable();
        stats.close();
        stats = new Statistics(ID, saved.rec());
        assertEquals(Collections.singleton(KEY), stats.getKeys());
        assertTenToFifty(stats.getRawStats(StatsRate.MINUTELY));
    }
}
