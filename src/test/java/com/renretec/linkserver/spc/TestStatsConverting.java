/*
 * Checks the layout of getRawStats. The table by rate has one record per rate, a description taken
 * from the matching ChannelProperties.FORMAT field and a nested "statistics" table. The test also
 * checks which columns those tables have and how rows are split when samples come under several
 * keys. Filtering by key and time unit, and the per-key aggregated table, are covered as well.
 */
package com.renretec.linkserver.spc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;

/**
 * Raw statistics tables: one record per rate with archives, one row per filled archive row, a
 * column per enabled function, and a key column only with several keys.
 */
public class TestStatsConverting extends BaseTestStats {

    /**
     * Joins the field names with commas in field order, so one assertEquals checks both which
     * columns exist and their order.
     */
    private static String fieldNames(TableFormat format) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < format.getFieldCount(); i++) {
            sb.append(i > 0 ? "," : "").append(format.getField(i).getName());
        }
        return sb.toString();
    }

    @Test
    public void testRawStatsByRate() {
        stats.update(7, SOME_MINUTE_IN_FUTURE);
        DataTable byRate = stats.getRawStats();
        // Three records, one each for the minutely, hourly and daily rates; only the first and the
        // last descriptions are compared.
        assertEquals(3, byRate.getRecordCount());
        assertEquals(ChannelProperties.FORMAT.getField("minutelyStats").getDescription(), byRate.getRecord(0).getString("description"));
        assertEquals(ChannelProperties.FORMAT.getField("dailyStats").getDescription(), byRate.getRecord(2).getString("description"));

        DataTable minutes = byRate.getRecord(0).getDataTable("statistics");
        // With one key there is no key column. The properties set up by BaseTestStats give only
        // average, minimum and maximum, and no total column.
        assertEquals("startDate,endDate,average,minimum,maximum", fieldNames(minutes.getFormat()));
        assertEquals(1, minutes.getRecordCount());
        DataRecord row = minutes.rec();
        // The row spans the minute that ends at the sample's time, so it starts one minute
        // earlier.
        assertEquals(DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, -1), row.getDate("startDate"));
        assertEquals(SOME_MINUTE_IN_FUTURE, row.getDate("endDate"));
        assertEquals(7f, row.getFloat("minimum"), 0f);
        // The hour is not over yet, so the hourly table has no rows.
        assertEquals(0, byRate.getRecord(1).getDataTable("statistics").getRecordCount());
        // An unknown period gives an empty table.
        assertEquals(0, stats.getRawStats(null, 99).getRecordCount());
    }

    @Test
    public void testSeveralKeys() {
        Map<String, Number> samples = new HashMap<String, Number>();
        samples.put("b", 2);
        samples.put("a", 1);
        // One update stores both keys' samples at the same minute.
        stats.update(samples, SOME_MINUTE_IN_FUTURE);
        DataTable minutes = stats.getRawStats(StatsRate.MINUTELY);
        assertTrue(minutes.getFormat().hasField("key"));
        assertEquals(2, minutes.getRecordCount());
        assertEquals("a", minutes.getRecord(0).getString("key"));
        assertEquals(1f, minutes.getRecord(0).getFloat("average"), 0f);
        assertEquals("b", minutes.getRecord(1).getString("key"));
        assertEquals(2f, minutes.getRecord(1).getFloat("average"), 0f);

        // The period is passed as the rate's time unit, the same int that the aggregated "period"
        // column holds.
        DataTable onlyB = stats.getRawStats("b", StatsRate.MINUTELY.getTimeUnit());
        assertEquals(1, onlyB.getRecordCount());
        assertEquals(2f, onlyB.rec().getFloat("maximum"), 0f);

        // One aggregated record per key, in key order. The key lives on the outer record, so the
        // nested statistics table has no key column.
        DataTable aggregated = stats.getAggregatedStats();
        assertEquals(2, aggregated.getRecordCount());
        assertEquals("a", aggregated.getRecord(0).getString("key"));
        assertFalse(aggregated.getRecord(0).getDataTable("statistics").getFormat().hasField("key"));
    }
}
