/*
 * Static tables and helpers used when statistics databases are built and read. The static block
 * fills the lookup maps and result formats once at class load, and the consolidation fields drive
 * both the result columns and the naming expression parts. Archive indexes created by addArchives
 * are kept per rate and function, written to a table by rateIndexesToDataTable and read back by
 * dataTableToRateIndexes. toDataSetName and heartbeatFromMilliseconds adapt names and periods to
 * rrd4j's limits.
 */
package com.renretec.linkserver.spc;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.RrdBackendFactory;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.RrdMemoryBackendFactory;
import org.rrd4j.core.RrdNioBackendFactory;
import org.rrd4j.core.RrdRandomAccessFileBackendFactory;

/**
 * Constants and conversions shared by the statistics channels: result table formats, the mapping
 * between chart codes, rrd4j consolidation functions and ChannelProperties fields, storage
 * backends, and data source names.
 */
class StatisticsHelper {
  
  /**
   * rrd4j stores data source names in 20 characters.
   */
  private static final int MAX_DATA_SOURCE_NAME_LENGTH = 20;
  
  /**
   * Marks a shortened name: key prefix, this separator, then the hex hash of the full key.
   */
  private static final char HASH_SEPARATOR = '~';
  
  /**
   * Five attempts 200 ms apart, so repeatedlyDelete waits about one second at most before giving
   * up.
   */
  private static final int DELETE_ATTEMPTS = 5;
  private static final long DELETE_RETRY_DELAY = 200;
  
  /**
   * Column names of the archive-index table, written and read only in this class.
   */
  private static final String F_RATE = "rate";
  private static final String F_FUNCTION = "function";
  private static final String F_INDEX = "index";
  
  /**
   * Consolidation function of each chart aggregation code: 0 average, 1 minimum, 2 maximum, 3 total.
   */
  public static final Map<Integer, ConsolFun> AGGREGATION_TO_CONSOLIDATION;
  
  /**
   * rrd4j data source type of each chart change type code (as in ChangeProcessor): 0 gauge, 1
   * counter, 2 derive, 3 absolute.
   */
  public static final Map<Integer, DsType> SERIES_TYPE_TO_DS_TYPE;
  
  /**
   * The ChannelProperties field enabling each consolidation function, which is also the name of
   * the result column holding its values.
   */
  public static final Map<ConsolFun, String> CONSOL_FUN_TO_FIELD;
  
  /**
   * Part of the naming expression of aggregated statistics tables for each consolidation field.
   */
  public static final HashMap<String, String> NAMING_EXPRESSION_PARTS = new LinkedHashMap<String, String>();
  
  /**
   * rrd4j backend of each ChannelProperties storage code.
   */
  public static final Map<Integer, RrdBackendFactory> BACKEND_FACTORY_MAP;
  
  public static final FieldFormat FF_KEY = FieldFormat.create("<key><S><F=N><D=" + Lsres.get().getString("spcKey") + ">");
  
  /**
   * Raw statistics: one record per archive row (and key, when there are several).
   */
  public static final TableFormat FORMAT_RAW = new TableFormat();
  
  /**
   * Raw statistics of a channel: one record per rate that has archives.
   */
  public static final TableFormat FORMAT_RAW_BY_RATE = new TableFormat();
  
  /**
   * Aggregated statistics: one record per rate.
   */
  public static final TableFormat FORMAT_AGGREGATED = new TableFormat();
  
  /**
   * Aggregated statistics of a channel with several keys: one record per key.
   */
  public static final TableFormat FORMAT_AGGREGATED_BY_KEYS = new TableFormat();
  
  /**
   * Layout of the archive-index table: rate name, function name, archive index.
   */
  private static final TableFormat FORMAT_RATE_INDEXES = new TableFormat();
  
  static {
    Map<Integer, ConsolFun> aggregations = new HashMap<Integer, ConsolFun>();
    aggregations.put(0, ConsolFun.AVERAGE);
    aggregations.put(1, ConsolFun.MIN);
    aggregations.put(2, ConsolFun.MAX);
    aggregations.put(3, ConsolFun.TOTAL);
    // Wrapped read-only after filling, so callers cannot change the shared codes; the other maps
    // are treated the same way.
    AGGREGATION_TO_CONSOLIDATION = Collections.unmodifiableMap(aggregations);
    
    Map<Integer, DsType> types = new HashMap<Integer, DsType>();
    types.put(0, DsType.GAUGE);
    types.put(1, DsType.COUNTER);
    types.put(2, DsType.DERIVE);
    types.put(3, DsType.ABSOLUTE);
    SERIES_TYPE_TO_DS_TYPE = Collections.unmodifiableMap(types);
    
    // The LinkedHashMap fixes the order average, minimum, maximum, total, which sets the column
    // order of FORMAT_RAW and FORMAT_AGGREGATED and the order in which addArchives adds archives.
    Map<ConsolFun, String> fields = new LinkedHashMap<ConsolFun, String>();
    fields.put(ConsolFun.AVERAGE, ChannelProperties.F_AVERAGE);
    fields.put(ConsolFun.MIN, ChannelProperties.F_MINIMUM);
    fields.put(ConsolFun.MAX, ChannelProperties.F_MAXIMUM);
    fields.put(ConsolFun.TOTAL, ChannelProperties.F_TOTAL);
    CONSOL_FUN_TO_FIELD = Collections.unmodifiableMap(fields);
    
    // One backend factory instance per storage code, shared by every channel using that storage.
    Map<Integer, RrdBackendFactory> backends = new HashMap<Integer, RrdBackendFactory>();
    backends.put(ChannelProperties.STORAGE_FILE_MAPPED, new RrdNioBackendFactory());
    backends.put(ChannelProperties.STORAGE_FILE, new RrdRandomAccessFileBackendFactory());
    backends.put(ChannelProperties.STORAGE_MEMORY, new RrdMemoryBackendFactory());
    BACKEND_FACTORY_MAP = Collections.unmodifiableMap(backends);
    
    FORMAT_RAW.addField("<startDate><D><D=" + Lsres.get().getString("spcStartDate") + ">");
    FORMAT_RAW.addField("<endDate><D><D=" + Lsres.get().getString("spcEndDate") + ">");
    // Cloned so each format holds its own copy of the key field.
    FORMAT_RAW.addField(FF_KEY.clone());
    
    FieldFormat ff = FieldFormat.create("<period><I><D=" + Cres.get().getString("period") + ">");
    // Each rate's label is the description of its store-period field in ChannelProperties.FORMAT,
    // so every StatsRate needs such a field there.
    for (StatsRate rate : StatsRate.values()) {
      ff.addSelectionValue(rate.getTimeUnit(), ChannelProperties.FORMAT.getField(rate.getField()).getDescription());
    }
    FORMAT_AGGREGATED.addField(ff);
    
    for (String field : CONSOL_FUN_TO_FIELD.values()) {
      String description = ChannelProperties.FORMAT.getField(field).getDescription();
      FORMAT_RAW.addField("<" + field + "><F><F=N><D=" + description + ">");
      FORMAT_AGGREGATED.addField("<" + field + "><F><F=N><D=" + description + ">");
      // Backslashes are escaped before quotes so the backslash added for a quote is not doubled; a
      // description Avg's yields 'Avg\'s: ' + {average}.
      NAMING_EXPRESSION_PARTS.put(field, "'" + description.replace("\\", "\\\\").replace("'", "\\'") + ": ' + {" + field + "}");
    }
    
    FORMAT_RAW_BY_RATE.addField("<description><S><D=" + Cres.get().getString("description") + ">");
    FORMAT_RAW_BY_RATE.addField("<statistics><T><D=" + Lsres.get().getString("spcStatistics") + ">");
    
    FORMAT_AGGREGATED_BY_KEYS.addField(FF_KEY.clone());
    FORMAT_AGGREGATED_BY_KEYS.addField("<statistics><T><D=" + Lsres.get().getString("spcStatistics") + ">");
    
    FORMAT_RATE_INDEXES.addField("<" + F_RATE + "><S>");
    FORMAT_RATE_INDEXES.addField("<" + F_FUNCTION + "><S>");
    FORMAT_RATE_INDEXES.addField("<" + F_INDEX + "><I>");
  }
  
  /**
   * Name of the rrd4j data source holding the samples of a record key (null means the default
   * key). Keys longer than rrd4j allows are shortened and marked with the hash of the whole key,
   * so the same key always gives the same name.
   */
  public static String toDataSetName(String key) {
    // A null key maps to Statistics.DEFAULT_KEY; a key of 20 characters or fewer is used
    // unchanged.
    String name = key != null ? key : Statistics.DEFAULT_KEY;
    
    if (name.length() <= MAX_DATA_SOURCE_NAME_LENGTH) {
      return name;
    }
    
    String hash = Integer.toHexString(name.hashCode());
    // Prefix length is 20 minus the hash length minus 1, so the result is always exactly 20
    // characters: an 8-digit hash leaves 11 characters of the key, then '~', then the hash. Keys
    // sharing their first characters still differ in the hash unless their hashCodes collide.
    return name.substring(0, MAX_DATA_SOURCE_NAME_LENGTH - hash.length() - 1) + HASH_SEPARATOR + hash;
  }
  
  /**
   * Deletes a file or a directory with its contents, retrying a few times (a file that was just
   * closed may still be locked).
   */
  public static void repeatedlyDelete(File file) throws IOException {
    IOException error = null;
    
    for (int i = 0; i < DELETE_ATTEMPTS; i++) {
      try {
        // A missing file counts as deleted, so the method returns without error.
        if (file.exists()) {
          FileUtils.forceDelete(file);
        }
        return;
      } catch (IOException ex) {
        error = ex;
        Log.STATISTICS.debug("Error deleting '" + file + "', attempt " + (i + 1) + ": " + ex.getMessage());
      }
      
      try {
        // Sleeps after every failed attempt, including the last.
        Thread.sleep(DELETE_RETRY_DELAY);
      } catch (InterruptedException ex) {
        // An interrupt restores the thread's flag and stops retrying; the last deletion error is
        // then thrown.
        Thread.currentThread().interrupt();
        break;
      }
    }
    
    // The fallback message applies only when no attempt ran; otherwise the last IOException is
    // rethrown.
    throw error != null ? error : new IOException("Can not delete " + file);
  }
  
  /**
   * rrd4j heartbeat, in seconds, for a period in milliseconds (rounded up, at least one second).
   */
  public static long heartbeatFromMilliseconds(long millis) {
    // Examples: 1500 ms gives 2 s, 1000 ms gives 1 s, and 0 or any negative period gives the
    // minimum of 1 s.
    return Math.max(1, (millis + 999) / 1000);
  }
  
  /**
   * Archive indexes as a table: one record per rate and consolidation function.
   */
  public static DataTable rateIndexesToDataTable(Map<StatsRate, Map<ConsolFun, Integer>> ratesToArchiveIndexes) {
    DataTable table = new DataTable(FORMAT_RATE_INDEXES);
    
    // A null map gives an empty table that still has the index columns.
    if (ratesToArchiveIndexes != null) {
      for (Map.Entry<StatsRate, Map<ConsolFun, Integer>> rate : ratesToArchiveIndexes.entrySet()) {
        for (Map.Entry<ConsolFun, Integer> function : rate.getValue().entrySet()) {
          // Rates and functions are stored by enum name so dataTableToRateIndexes can read them
          // back with valueOf.
          table.addRecord(rate.getKey().name(), function.getKey().name(), function.getValue());
        }
      }
    }
    
    return table;
  }
  
  /**
   * Reads back a table written by rateIndexesToDataTable. Every rate is in the result, with an
   * empty map when it has no archives; a null table gives empty maps only.
   */
  public static Map<StatsRate, Map<ConsolFun, Integer>> dataTableToRateIndexes(DataTable table) {
    Map<StatsRate, Map<ConsolFun, Integer>> result = new EnumMap<StatsRate, Map<ConsolFun, Integer>>(StatsRate.class);
    
    for (StatsRate rate : StatsRate.values()) {
      // Pre-filling every rate lets callers use get(rate) without a null check.
      result.put(rate, new HashMap<ConsolFun, Integer>());
    }
    
    // A table lacking any of the three columns is ignored entirely, giving all-empty maps.
    if (table != null && table.getFormat().hasField(F_RATE) && table.getFormat().hasField(F_FUNCTION) && table.getFormat().hasField(F_INDEX)) {
      for (DataRecord rec : table) {
        // An unknown rate or function name throws IllegalArgumentException from valueOf.
        result.get(StatsRate.valueOf(rec.getString(F_RATE))).put(ConsolFun.valueOf(rec.getString(F_FUNCTION)), rec.getInt(F_INDEX));
      }
    }
    
    return result;
  }
  
  /**
   * Adds one archive per consolidation function enabled in the properties, of the given steps per
   * row and row count, and records the index of each new archive. Nothing is added when a row
   * would be shorter than the step or the store period shorter than a row.
   */
  public static void addArchives(RrdDef rrdDef, int steps, int rows, float xff, DataRecord properties, Map<ConsolFun, Integer> funToArchive) {
    // A count below 1 leaves rrdDef and funToArchive untouched and only logs a warning.
    if (steps < 1 || rows < 1) {
      Log.STATISTICS.warn("No archive added to " + rrdDef.getPath() + ": " + steps + " steps per row, " + rows + " rows");
      return;
    }
    
    for (Map.Entry<ConsolFun, String> entry : CONSOL_FUN_TO_FIELD.entrySet()) {
      // Compared through Boolean.TRUE.equals, so only a true flag adds an archive and a null
      // counts as off.
      if (Boolean.TRUE.equals(properties.getBoolean(entry.getValue()))) {
        rrdDef.addArchive(entry.getKey(), xff, steps, rows);
        // The new archive is the last one, so its index is the count minus one; with two archives
        // already defined and average and maximum enabled, average gets 2 and maximum 3.
        funToArchive.put(entry.getKey(), rrdDef.getArcCount() - 1);
      }
    }
  }
  
  /**
   * Key of a raw statistics row: its end date and record key.
   */
  public static class DateAndKey {
    private final Date date;
    private final String key;
    
    public DateAndKey(Date date, String key) {
      this.date = date;
      this.key = key;
    }
    
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof DateAndKey)) {
        return false;
      }
      DateAndKey other = (DateAndKey) obj;
      return Util.equals(date, other.date) && Util.equals(key, other.key);
    }
    
    @Override
    public int hashCode() {
      // Combines the same two fields that equals compares, with nulls counted as 0, so equal keys
      // hash alike.
      return 31 * (date != null ? date.hashCode() : 0) + (key != null ? key.hashCode() : 0);
    }
  }
}
