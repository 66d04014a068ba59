/*
 * Keeps a time-series history of numeric samples for one id in an RRD4J round-robin database under
 * the statistics folder, with one data source per record key. Samples enter through update, which
 * creates the database on the first call and rebuilds it, copying state, when a new key appears.
 * Archives are built per StatsRate from the channel properties, and ratesToArchiveIndexes maps
 * each rate and consolidation function to the archive index that every read uses. Reads go through
 * getRawStats, getAggregatedStats and getLastValue, which all fetch via a reflective
 * Archive.fetchData. State is saved with toDataTable and restored by the DataRecord constructor,
 * and most instance methods synchronize on the object because they share db, properties and the
 * key set.
 */
package com.renretec.linkserver.spc;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.Archive;
import org.rrd4j.core.Datasource;
import org.rrd4j.core.DsDef;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdBackendFactory;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Sample;

/**
 * Statistics is a set of mechanisms, that are supposed to store history of context variable.
 * <p>
 * id Currently it is context path.
 */
public class Statistics {

  protected static final Logger LOGGER = Log.STATISTICS;

  /**
   * Single-value updates are stored under this key, so a channel fed only by update(Number) has
   * exactly one data source.
   */
  static final String DEFAULT_KEY = "key";

  public static final String F_PROPERTIES = "properties";

  public static final String F_HEARTBEAT = "heartbeat";

  public static final String F_RATES_TO_ARCHIVE_INDEXES = "ratesToArchiveIndexes";

  public static final String F_RECORD_KEYS = "recordKeys";

  /**
   * One-record layout written by fillDataRecord and read back by the DataRecord constructor; its
   * fields are added in the static block below.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  private static final String FILE_EXTENSION = ".rrd";

  /**
   * Fallback heartbeat, computed in the static block from twice the default step.
   */
  private static final long DEF_HEARTBEAT;

  /**
   * Handle to Archive.fetchData made accessible in the static block, so a fetch can read one
   * chosen archive by index instead of one picked by RrdDb.
   */
  private static final Method FETCH_DATA_METHOD;

  /**
   * Also names the database file, since dbPath appends the file extension to it.
   */
  protected String id;

  protected ChannelProperties properties;

  /**
   * Removes the whole statistics folder, not one instance's file.
   */
  public static void deleteStatsDirectory() throws IOException {
    File testStatsDir = new File(statisticsFolder());
    if (testStatsDir.exists()) {
      StatisticsHelper.repeatedlyDelete(testStatsDir);
    }
  }

  /**
   * An absolute path is returned unchanged; a relative one is joined to the home directory by
   * plain string concatenation, so home "/opt/app/" and "stats" give "/opt/app/stats" with no
   * separator added.
   */
  public static String relativizePath(String statisticsFolder) {
    File file = new File(statisticsFolder);
    return file.isAbsolute() ? statisticsFolder : Server.getRuntimeConfig().getHomeDirectory() + statisticsFolder;
  }

  // -------------------
  // Members
  // -------------------

  private static String statisticsFolder() {
    String statisticsFolder = Server.getConfig().getStatisticsFolder();
    return relativizePath(statisticsFolder);
  }

  /**
   * Used by getHeartBeat only when the properties give no heartbeat; setSyncPeriod changes it.
   */
  private long syncHeartbeat = DEF_HEARTBEAT;

  protected RrdDb db;

  /**
   * Rebuilt by createRrdDefWithArchives with an entry for every rate, left empty when that rate
   * stores nothing; every read looks up archive indexes here, so it must match the archive order
   * of the open db.
   */
  protected Map<StatsRate, Map<ConsolFun, Integer>> ratesToArchiveIndexes;

  /**
   * Holds the keys as passed to update, not data-source names; recKey maps names back, and more
   * than one key switches raw output to the multi-record layout.
   */
  protected Set<String> sampleRecordKeys;

  static {
    FORMAT.addField('T', F_PROPERTIES, "Statistics properties", new ChannelProperties().toDataTable());
    FORMAT.addField('L', F_HEARTBEAT, "Heartbeat", 60L);
    FORMAT.addField('T', F_RATES_TO_ARCHIVE_INDEXES, "Rates To Archive Indexes");
    FORMAT.addField('T', F_RECORD_KEYS, "Sample Record Keys");

    // Uses twice the default step, so by default a data source tolerates one missed sample before
    // values become unknown.
    DEF_HEARTBEAT = StatisticsHelper.heartbeatFromMilliseconds(2 * (Long) ChannelProperties.FF_STEP.getDefaultValue());

    try {
      // If the method cannot be found, class initialization fails with IllegalStateException
      // rather than failing later on the first fetch.
      Method tmpMethod = Archive.class.getDeclaredMethod("fetchData", FetchRequest.class);
      tmpMethod.setAccessible(true);
      FETCH_DATA_METHOD = tmpMethod;
    } catch (Exception e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  // ---------------------------------------
  // Constructors
  // ---------------------------------------

  public Statistics(String id, DataRecord rec) {
    // Restores saved state: heartbeat, archive map and keys are kept, and the database is reopened
    // only if its file exists at dbPath; otherwise init resets everything and the database is
    // created by the first update.
    this.properties = new ChannelProperties(rec.getDataTable(F_PROPERTIES).rec());
    this.syncHeartbeat = rec.getLong(F_HEARTBEAT);
    // Must run before dbPath is used below, because the file path is derived from id.
    setId(id);
    ratesToArchiveIndexes = StatisticsHelper.dataTableToRateIndexes(rec.getDataTable(F_RATES_TO_ARCHIVE_INDEXES));
    if (new File(dbPath()).exists()) {
      sampleRecordKeys = new HashSet<String>();
      DataTable dtRecKeys = rec.getDataTable(F_RECORD_KEYS);
      if (dtRecKeys != null) {
        for (DataRecord r : dtRecKeys) {
          sampleRecordKeys.add(r.getString(0));
        }
      }
      try {
        // The backend comes from the restored properties' storage value; an IOException is logged
        // and leaves db null, so the next update creates a new database.
        db = new RrdDb(dbPath(), backendFactory());
        LOGGER.debug("Statistics db is loaded: " + dbPath());
      } catch (IOException e) {
        logError(e);
      }
    } else {
      init(this.id, properties);
    }
  }

  /**
   * Starts without a database; the first update creates it from these properties and the sample
   * keys.
   */
  public Statistics(String id, ChannelProperties properties) {
    init(id, properties);
  }

  // ---------------------------------------
  // Public Methods
  // ---------------------------------------

  public ChannelProperties getProperties() {
    return properties;
  }

  /**
   * Validation throws before anything changes, and equal properties are a no-op; with an open
   * database, its data is copied into a database rebuilt for the new properties, otherwise only
   * the in-memory state is reset.
   */
  public synchronized void applyProperties(ChannelProperties p) {
    validateParameters(p);

    if (!Util.equals(properties, p)) {
      try {
        if (dbIsOpened()) {
          LOGGER.debug("Applying new properties and recreate db: " + id);
          recreateDbWithKeepingData(p);
        } else {
          init(id, p);
        }
      } catch (IOException e) {
        logError(e);
      }
    }
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
    if (StringUtils.isEmpty(this.id)) {
      LOGGER.error("Id can not be empty", new Throwable());
    }
  }

  public boolean update(Number sample) {
    return update(sample, new Date());
  }

  /**
   * Wraps the value under DEFAULT_KEY, so it goes down the same path as multi-key samples.
   */
  public boolean update(Number sample, Date date) {
    HashMap<String, Number> samples = new HashMap<String, Number>();
    samples.put(DEFAULT_KEY, sample);
    return update(samples, date);
  }

  public boolean update(Map<String, Number> samples) {
    return update(samples, new Date());
  }

  /**
   * @param samples set of sampling values to register
   * @return {@code true} if db configuration has been changed
   */
  public synchronized boolean update(Map<String, Number> samples, Date date) {
    boolean dbDefChanged = false;
    // RRD4J timestamps are in seconds, so samples within the same second share one timestamp.
    long timestamp = org.rrd4j.core.Util.getTimestamp(date);
    Set<String> sampleKeys = samples.keySet();
    if (!dbIsOpened()) {
      // The first update decides the initial data sources; the archives start one second before
      // this timestamp, so the sample itself is accepted.
      createDb(sampleKeys, timestamp);
      dbDefChanged = true;
    } else {
      Set<String> sampleDsNames = new HashSet<String>();
      for (String sampleKey : sampleKeys) {
        sampleDsNames.add(StatisticsHelper.toDataSetName(sampleKey));
        // Set.add returns true only for an unseen key, so a new key is reported as a change even
        // when its data-source name already exists.
        dbDefChanged |= sampleRecordKeys.add(sampleKey);
      }
      try {
        List<String> currentDsNames = Arrays.asList(db.getDsNames());
        // Keeps only names from the sample that the database lacks; an empty result means the
        // existing layout suffices.
        Collection<String> newDsNames = ListUtils.removeAll(sampleDsNames, currentDsNames);
        if (!newDsNames.isEmpty()) {
          LOGGER.debug("New Datasets '" + newDsNames + "' is arrived and statistics must be recreated: " + id);
          // Rebuild order matters: the state is cloned first, the old db is closed to free its
          // path, a database is created from the same definition plus data sources for all known
          // keys, and then the cloned state is copied back so existing series survive.
          RrdDef rrdDef = db.getRrdDef();
          RrdDb tmpDb = RrdDbTmp.cloneDb(db);
          db.close();
          createDbByDef(rrdDef, sampleRecordKeys);
          tmpDb.copyStateTo(db);
          tmpDb.close();
          dbDefChanged = true;
        }
      } catch (Exception e) {
        LOGGER.error(e.getMessage(), e);
      }
    }
    // If creation failed or defined no archives or keys, db stays closed and the sample is dropped
    // without error.
    if (dbIsOpened()) {
      fillDbSampleAndUpdate(samples, timestamp);
    }
    return dbDefChanged;
  }

  /**
   * Returns raw statistics - Table with one record per rate that has archives
   */
  public synchronized DataTable getRawStats() {
    // Only rates with at least one archive get a record, labelled with the description of the
    // rate's ChannelProperties field.
    DataTable result = new DataTable(StatisticsHelper.FORMAT_RAW_BY_RATE);
    if (dbIsOpened()) {
      for (StatsRate statsRate : StatsRate.values()) {
        Map<ConsolFun, Integer> consolFunIntegerMap = ratesToArchiveIndexes.get(statsRate);
        if (consolFunIntegerMap.size() > 0) {
          DataTable rawStats = getRawStats(statsRate);
          FieldFormat ff = ChannelProperties.FORMAT.getField(statsRate.getField());
          result.addRecord(new Object[]{ff.getDescription(), rawStats});
        }
      }
    }
    return result;
  }

  public synchronized DataTable getRawStats(StatsRate rate) {
    return getRawStats(null, rate);
  }

  public synchronized DataTable getRawStats(String recordKeyOrNull, int period) {
    StatsRate rate = null;
    // Matches the requested period against each rate's time unit; with no match an empty table in
    // the current raw format is returned.
    for (StatsRate sr : StatsRate.values()) {
      if (sr.getTimeUnit() == period) {
        rate = sr;
        break;
      }
    }
    if (rate != null) {
      return getRawStats(recordKeyOrNull, rate);
    }
    return new DataTable(rawStatsFormat());
  }

  /**
   * Each consolidation function is fetched over its full archive and merged through recordsCache,
   * so MIN, MAX and AVERAGE values for the same end date and key share one row.
   */
  public synchronized DataTable getRawStats(String recordKeyOrNull, StatsRate rate) {
    DataTable result = new DataTable(rawStatsFormat());
    if (dbIsOpened()) {
      try {
        boolean includeAllKeys = StringUtils.isEmpty(recordKeyOrNull);
        Map<ConsolFun, Integer> consolFunIntegerMap = ratesToArchiveIndexes.get(rate);
        HashMap<StatisticsHelper.DateAndKey, DataRecord> recordsCache = new HashMap<StatisticsHelper.DateAndKey, DataRecord>();
        for (ConsolFun consolFun : consolFunIntegerMap.keySet()) {
          Integer arcIndex = consolFunIntegerMap.get(consolFun);
          FetchData fetchData = fetchData(consolFun, arcIndex, recordKeyOrNull, null);
          fillDataTableWithRawStats(result, recordKeyOrNull, includeAllKeys, consolFun, fetchData, recordsCache);
        }
        // Sorting happens only for all-keys output; a single-key fetch keeps the archive's time
        // order.
        if (includeAllKeys) {
          result.sort("endDate", true);
          if (sampleIsMultiRecord()) {
            result.sort("key", true);
          }
        }
      } catch (Exception e) {
        logError(e);
      }
    }
    return result;
  }

  /**
   * @throws java.io.IOException if failed to read raw data from internal data base
   * @return values aggregated according the specified parameters
   */
  public synchronized Map<Date, Number> getRawStats(String key, Date startDate, int grouping, int aggregation, int
        changeType) throws IOException {
    // LinkedHashMap keeps the fetched time order for the caller.
    HashMap<Date, Number> result = new LinkedHashMap<Date, Number>();
    StatsRate rate = null;
    if (dbIsOpened()) {
      for (StatsRate sr : StatsRate.values()) {
        if (sr.getTimeUnit() == grouping) {
          rate = sr;
          break;
        }
      }
      // An unknown grouping yields an empty map, while an unknown aggregation throws below.
      if (rate != null) {
        ConsolFun cFun = StatisticsHelper.AGGREGATION_TO_CONSOLIDATION.get(aggregation);
        if (cFun != null) {
          Map<ConsolFun, Integer> consolFunIntegerMap = ratesToArchiveIndexes.get(rate);
          if (consolFunIntegerMap == null) {
            return result;
          }
          Datasource datasource = db.getDatasource(StatisticsHelper.toDataSetName(key));
          if (datasource != null) {
            // The requested change type must map to the same DsType as the stored data source,
            // since counter and gauge series are not interchangeable; when the data source is
            // absent this check is skipped.
            DsType dsNeed = StatisticsHelper.SERIES_TYPE_TO_DS_TYPE.get(changeType);
            DsType dsFound = datasource.getType();
            if (!Util.equals(dsNeed, dsFound)) {
              throw new IllegalStateException(MessageFormat.format(Lsres.get().getString("spcErrIncompatibleChannel"), dsNeed, dsFound));
            }
          }
          Integer arcIndex = consolFunIntegerMap.get(cFun);
          if (arcIndex == null) {
            throw new IllegalStateException(MessageFormat.format(Lsres.get().getString("spcErrArchiveNotFound"), cFun,
                consolFunIntegerMap));
          }
          // A null start date reads the whole archive; otherwise fetchData clamps the start to the
          // archive's end.
          FetchData fetchData =
              fetchData(cFun, arcIndex, key, startDate == null ? null : org.rrd4j.core.Util.getTimestamp(startDate));
          long[] timestamps = fetchData.getTimestamps();
          double[] values = fetchData.getValues(StatisticsHelper.toDataSetName(key));
          for (int i = 0, length = timestamps.length; i < length; i++) {
            long timestamp = timestamps[i];
            result.put(org.rrd4j.core.Util.getDate(timestamp), values[i]);
          }
        } else {
          throw new IllegalStateException(MessageFormat.format(Lsres.get().getString("spcErrUnknownAggregation"), aggregation, id));
        }
      }
    }
    return result;
  }

  /**
   * @return aggregated statistics; with several record keys, a table with a nested statistics table per key
   */
  public synchronized DataTable getAggregatedStats() {
    return getAggregatedStats(sampleRecordKeys);
  }

  /**
   * Zero keys give one table built with a null key, one key gives one plain table, and several
   * keys give a table of nested per-key tables sorted by key.
   */
  public synchronized DataTable getAggregatedStats(Collection<String> keys) {
    TableFormat aggregatedStatisticsFormat = aggregatedStatsFormat();
    DataTable result;
    if (keys.size() == 0) {
      result = getAggregatedStats(null, aggregatedStatisticsFormat);
    } else if (keys.size() == 1) {
      String key = keys.iterator().next();
      result = getAggregatedStats(key, aggregatedStatisticsFormat);
    } else {
      result = new DataTable(StatisticsHelper.FORMAT_AGGREGATED_BY_KEYS);
      for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
        String key = iterator.next();
        result.addRecord(new Object[]{key, getAggregatedStats(key, aggregatedStatisticsFormat)});
      }
      result.sort("key", true);
    }
    return result;
  }

  /**
   * Returns NaN when the aggregation code has no consolidation function or no rate has the given
   * period.
   */
  public synchronized Float getLastValue(String recordKey, int timeHelperPeriod, int aggregation) {
    ConsolFun consolFun = StatisticsHelper.AGGREGATION_TO_CONSOLIDATION.get(aggregation);
    if (consolFun != null) {
      for (StatsRate statsRate : StatsRate.values()) {
        if (statsRate.getTimeUnit() == timeHelperPeriod) {
          return getLastValue(recordKey, statsRate, consolFun);
        }
      }
    }
    return Float.NaN;
  }

  /**
   * Each data source in an open db gets getHeartBeat(), which prefers the properties' heartbeat,
   * so the new sync value only reaches the file when the properties set none.
   */
  public synchronized boolean setSyncPeriod(long millis) {
    long newHeartbeat = StatisticsHelper.heartbeatFromMilliseconds(millis);
    boolean changed = syncHeartbeat != newHeartbeat;
    if (changed) {
      syncHeartbeat = newHeartbeat;
      try {
        if (dbIsOpened()) {
          for (int i = db.getDsCount() - 1; i >= 0; i--) {
            db.getDatasource(i).setHeartbeat(getHeartBeat());
          }
        }
      } catch (IOException e) {
        logError(e);
      }
    }
    return changed;
  }

  /**
   * The id changes in every case, but only an open database is closed and its file moved; when
   * none is open, only the id changes.
   */
  public synchronized void moveTo(String newContextPath) {
    String oldDbPath = dbPath();
    setId(newContextPath);
    String newDbPath = dbPath();
    if (!Util.equals(oldDbPath, newDbPath)) {
      if (dbIsOpened()) {
        close();
        move(oldDbPath, newDbPath);
      }
      LOGGER.debug("Statistics moved from: " + oldDbPath + " to: " + newDbPath);
    }
  }

  /**
   * Produces the one-record FORMAT table that the DataRecord constructor accepts.
   */
  public synchronized DataTable toDataTable() {
    DataRecord rec = new DataRecord(FORMAT);
    fillDataRecord(rec);
    return rec.wrap();
  }

  /**
   * The closed RrdDb object is kept, so dbIsOpened reports false until a new db is created.
   */
  public synchronized void close() {
    if (dbIsOpened()) {
      try {
        db.close();
      } catch (IOException e) {
        logError(e);
      }
    }
  }

  /**
   * Closes rrdDb and deletes database file
   */
  public synchronized void destroy() {
    // Closing first releases the file before deletion is attempted.
    close();
    File dbFile = new File(dbPath());
    if (dbFile.exists()) {
      try {
        StatisticsHelper.repeatedlyDelete(dbFile);
      } catch (IOException e) {
        logError(e);
      }
    }
    LOGGER.debug("Statistics destroyed: " + id);
  }

  private void logError(Exception e) {
    LOGGER.error(id + ": " + e.getMessage(), e);
  }

  /**
   * Closes any open db and clears the archive map and keys; it stores a new ChannelProperties
   * built from the given properties' record rather than the given object itself.
   */
  private void init(String contextFullName, ChannelProperties properties) {
    close();
    setId(contextFullName);
    ratesToArchiveIndexes = new HashMap<StatsRate, Map<ConsolFun, Integer>>();
    sampleRecordKeys = new HashSet<String>();
    this.properties = new ChannelProperties(properties.toDataRecord());
  }

  protected void createDb(Collection<String> recordKeys, long startTime) {
    RrdDef rrdDef = createRrdDefWithArchives(properties, startTime);
    createDbByDef(rrdDef, recordKeys);
  }

  /**
   * The key set is replaced even when no database is built; a database is created only if the
   * definition has at least one archive and at least one key.
   */
  private void createDbByDef(RrdDef rrdDef, Collection<String> recordKeys) {
    sampleRecordKeys = new HashSet<String>(recordKeys);

    if (rrdDef.getArcCount() > 0 && !recordKeys.isEmpty()) {
      for (String key : recordKeys) {
        addDataSourceIfAbsent(rrdDef, StatisticsHelper.toDataSetName(key), properties.getRrdMinValue(), properties.getRrdMaxValue());
      }
      try {
        // mkdir creates only the last folder level; a failure is logged and creation is still
        // attempted.
        File statsDir = new File(statisticsFolder());
        if (!statsDir.exists() && !statsDir.mkdir()) {
          LOGGER.error("Directory to store statistics databases was not created: " + id, new Throwable());
        }
        db = new RrdDb(rrdDef, backendFactory());
        if (LOGGER.isDebugEnabled()) {
          StringBuilder sb = new StringBuilder();
          for (DsDef dsDef : rrdDef.getDsDefs()) {
            sb.append(" '").append(dsDef.dump()).append("'");
          }
          LOGGER.debug("Statistics created: " + id + sb.toString());
        }
      } catch (Exception e) {
        logError(e);
      }
    }
  }

  /**
   * The min/max check applies only when out-of-range handling is non-zero; min must be strictly
   * below max, so min 5 and max 5 is rejected.
   */
  private void validateParameters(ChannelProperties p) {
    boolean filterIsEnabled = p.getOutOfRangeValuesHandling() != 0;
    if (filterIsEnabled && p.getMinValue() >= p.getMaxValue()) {
      throw new IllegalArgumentException(Lsres.get().getString("spcMinMaxError"));
    }
  }

  /**
   * The clone is taken first because init closes db; the new database reuses the old data-source
   * names and start time, and if the old state does not fit the new archives it stays empty.
   */
  private void recreateDbWithKeepingData(ChannelProperties newProperties) throws IOException {
    RrdDb tmpDb = RrdDbTmp.cloneDb(db);
    init(id, newProperties);
    removeOldDbFileIfSwitchingToMemory(newProperties.getStorage());
    createDb(Arrays.asList(tmpDb.getDsNames()), tmpDb.getRrdDef().getStartTime());
    if (dbIsOpened()) {
      try {
        tmpDb.copyStateTo(db);
      } catch (Exception e) {
        LOGGER.debug("Old stats data is incompatible with new properties, so leave new Db empty: " + id, e);
      }
    }
    tmpDb.close();
  }

  private boolean dbIsOpened() {
    return db != null && !db.isClosed();
  }

  protected String dbPath() {
    return FilenameUtils.concat(statisticsFolder(), id + FILE_EXTENSION);
  }

  /**
   * DsDef fails if properties hold an unknown type name; RrdDef rejects a duplicate name with
   * IllegalArgumentException, which is ignored, so adding an existing key does nothing.
   */
  private void addDataSourceIfAbsent(RrdDef rrdDef, String dataSourceKey, double min, double max) {
    DsDef dsDef = new DsDef(dataSourceKey, DsType.valueOf(properties.getType()), getHeartBeat(), min, max);
    try {
      rrdDef.addDatasource(dsDef);
    } catch (IllegalArgumentException ex) {
      // do nothing
    }
  }

  /**
   * Step in seconds is the millisecond step divided by 1000, e.g. 60000 gives 60; rates are walked
   * in reverse declaration order, and addArchives records each new archive's index in
   * funToArchive.
   */
  protected RrdDef createRrdDefWithArchives(ChannelProperties properties, long startTime) {
    ratesToArchiveIndexes.clear();
    Long stepInSeconds = properties.getStep() / 1000;
    RrdDef rrdDef = new RrdDef(dbPath(), stepInSeconds);
    rrdDef.setVersion(1);
    rrdDef.setStartTime(startTime - 1);
    DataRecord rProperties = properties.toDataRecord();
    StatsRate[] rates = StatsRate.values();
    for (int i = rates.length - 1; i >= 0; i--) {
      StatsRate statsRate = rates[i];
      Long statsRateInSeconds = statsRate.getDurationInSeconds();
      // Steps per row equal the rate's duration over the step, e.g. an hourly rate with a 60 s
      // step gives 3600 / 60 = 60.
      int steps = truncateLongToInteger(statsRate, statsRateInSeconds / stepInSeconds, "Steps");
      Long storePeriod = rProperties.getLong(statsRate.getField());
      HashMap<ConsolFun, Integer> funToArchive = new HashMap<ConsolFun, Integer>();
      // The map is registered before the store-period check, so a rate that stores nothing still
      // has an empty entry.
      ratesToArchiveIndexes.put(statsRate, funToArchive);
      if (storePeriod == null || storePeriod == 0) {
        continue;
      }
      long storePeriodInSeconds = storePeriod / 1000;
      // Rows equal the store period over the rate duration, e.g. a 86400000 ms store period for an
      // hourly rate gives 86400 / 3600 = 24 rows.
      int rows = truncateLongToInteger(statsRate, storePeriodInSeconds / statsRateInSeconds, "Rows");
      StatisticsHelper.addArchives(rrdDef, steps, rows, properties.getXff().floatValue(), rProperties, funToArchive);
    }
    return rrdDef;
  }

  /**
   * Values at or above Integer.MAX_VALUE are clamped to it and logged, so the archive is built
   * with the largest allowed count.
   */
  private int truncateLongToInteger(StatsRate statsRate, long longValue, String parameter) {
    int result;
    if (longValue >= Integer.MAX_VALUE) {
      result = Integer.MAX_VALUE;
      LOGGER.error(id + ": " + parameter + " for: " + statsRate
          + " is greater than Integer.MAX_VALUE and will be truncated - " + longValue);
    } else {
      result = (int) longValue;
    }
    return result;
  }

  /**
   * Every value is preprocessed and set under its data-source name; any failure is logged and the
   * whole sample is dropped.
   */
  private void fillDbSampleAndUpdate(Map<String, Number> samples, long timestamp) {
    Sample sample = null;
    try {
      sample = db.createSample(timestamp);
      for (String key : samples.keySet()) {
        Float v = preprocess(samples.get(key));
        sample.setValue(StatisticsHelper.toDataSetName(key), v);
      }
      updateDbSample(sample);
    } catch (Exception e) {
      LOGGER.error(id + ", " + (sample != null ? ", " + sample.dump() : "") + ": " + e.getMessage(), e);
    }
  }

  /**
   * An IllegalArgumentException, such as one for a timestamp not later than the last update, is
   * logged only at debug level; I/O errors are logged as errors.
   */
  private void updateDbSample(Sample sample) {
    try {
      sample.update();
    } catch (IllegalArgumentException e) {
      LOGGER.debug(id + ", " + sample.dump() + ": " + e.getMessage());
    } catch (IOException e) {
      LOGGER.error(id + ", " + sample.dump() + ": " + e.getMessage(), e);
    }
  }

  /**
   * A null sample becomes NaN unless null processing equals 2, in which case it becomes 0. When
   * out-of-range handling equals 3, values are clamped to the bounds, e.g. min 0 and max 100 turn
   * 150 into 100 and -5 into 0. A null bound is skipped, and NaN passes because every comparison
   * with it is false.
   */
  protected Float preprocess(Number sample) {
    Float result;
    if (sample == null) {
      if (2 !=
          properties.getNullValuesProcessing()) {
        return Float.NaN;
      } else {
        result = 0f;
      }
    } else {
      result = sample.floatValue();
    }
    if (3 ==
        properties.getOutOfRangeValuesHandling()) {
      boolean lessThanMin = properties.getMinValue() != null && result < properties.getMinValue();
      boolean greaterThanMax = properties.getMaxValue() != null && result > properties.getMaxValue();
      if (lessThanMin || greaterThanMax) {
        return lessThanMin ? properties.getMinValue() : properties.getMaxValue();
      }
    }
    return result;
  }

  /**
   * FileUtils.moveFile fails if the target exists; if the moved file cannot be opened, init resets
   * the state and the next update creates a new database, while a failed move leaves db closed.
   */
  private void move(String oldDbPath, String newDbPath) {
    File oldFile = new File(oldDbPath);
    if (oldFile.exists()) {
      try {
        FileUtils.moveFile(oldFile, new File(newDbPath));
        try {
          db = new RrdDb(newDbPath, backendFactory());
        } catch (Exception e) {
          LOGGER.error("Failed load a moved statistics, so creating empty new one:" + id + ": " + e.getMessage(), e);
          init(id, properties);
        }
      } catch (IOException e) {
        LOGGER.error(String.format("Error renaming file from: '%s' to: '%s'", oldDbPath, newDbPath), e);
      }
    }
  }

  private void removeOldDbFileIfSwitchingToMemory(int storage) throws IOException {
    if (storage == 2) {
      File fileToRemove = new File(db.getPath());
      StatisticsHelper.repeatedlyDelete(fileToRemove);
    }
  }

  /**
   * The backend factory is chosen by the storage value, so it must match the one used when the
   * file was created.
   */
  private RrdBackendFactory backendFactory() {
    return StatisticsHelper.BACKEND_FACTORY_MAP.get(properties.getStorage());
  }

  protected boolean sampleIsMultiRecord() {
    return sampleRecordKeys.size() > 1;
  }

  /**
   * Built from a clone of the shared template; the key column is kept only when several keys
   * exist.
   */
  private TableFormat rawStatsFormat() {
    TableFormat resultFormat = StatisticsHelper.FORMAT_RAW.clone();
    removeDisabledConsolFunFields(resultFormat, false);
    if (!sampleIsMultiRecord()) {
      resultFormat.removeField("key");
    }
    return resultFormat;
  }

  /**
   * Unlike the raw format, this also receives a naming expression built from the enabled
   * functions.
   */
  private TableFormat aggregatedStatsFormat() {
    TableFormat resultFormat = StatisticsHelper.FORMAT_AGGREGATED.clone();
    removeDisabledConsolFunFields(resultFormat, true);
    return resultFormat;
  }

  /**
   * One row per rate is always produced with its period set, even without a database, so callers
   * get a fixed-shape table.
   */
  private DataTable getAggregatedStats(String recordKey, TableFormat format) {
    DataTable resultTable = new DataTable(format);
    for (StatsRate statsRate : StatsRate.values()) {
      DataRecord rec = resultTable.addRecord();
      rec.setValue("period", statsRate.getTimeUnit());
      if (dbIsOpened()) {
        fillResultRecordWithAggregatedStats(rec, recordKey, statsRate);
      }
    }
    return resultTable;
  }

  /**
   * Returns NaN when the rate has no archive for this function.
   */
  protected synchronized Float getLastValue(String recordKey, StatsRate statsRate, ConsolFun consolFun) {
    Map<ConsolFun, Integer> consolFunIntegerMap = ratesToArchiveIndexes.get(statsRate);
    if (consolFunIntegerMap != null) {
      Integer archIndex = consolFunIntegerMap.get(consolFun);
      if (archIndex != null && consolFun != null) {
        return fetchLastValue(consolFun, archIndex, recordKey);
      }
    }
    return Float.NaN;
  }

  /**
   * Clones the shared naming parts so removals stay local; the enabled parts are joined with " +
   * '; ' + " into the naming expression.
   */
  private void removeDisabledConsolFunFields(TableFormat resultFormat, boolean setNamingExpression) {
    DataRecord rProperties = properties.toDataRecord();
    Map<String, String> namingExpressionParts = (Map<String, String>) StatisticsHelper.NAMING_EXPRESSION_PARTS.clone();
    for (String consolFunFieldName : StatisticsHelper.CONSOL_FUN_TO_FIELD.values()) {
      Boolean consolFunIsDisabled = !rProperties.getBoolean(consolFunFieldName);
      if (consolFunIsDisabled) {
        resultFormat.removeField(consolFunFieldName);
        namingExpressionParts.remove(consolFunFieldName);
      }
    }
    if (setNamingExpression) {
      String expression = StringUtils.join(namingExpressionParts.values(), " + '; ' + ");
      resultFormat.setNamingExpression(expression);
    }
  }

  /**
   * The cache is keyed by end date and record key, so repeated calls for other consolidation
   * functions reuse the row created first.
   */
  private DataRecord getOrAddRawStatsResultRecord(DataTable result, String recordKey, Date startDate, Date endDate,
      HashMap<StatisticsHelper.DateAndKey, DataRecord> recordsCache) {
    StatisticsHelper.DateAndKey dateAndKey = new StatisticsHelper.DateAndKey(endDate, recordKey);
    DataRecord rec = recordsCache.get(dateAndKey);
    if (rec == null) {
      rec = result.addRecord();
      rec.setValue("startDate", startDate);
      rec.setValue("endDate", endDate);
      if (sampleIsMultiRecord()) {
        rec.setValue("key", recordKey);
      }
      recordsCache.put(dateAndKey, rec);
    }
    return rec;
  }

  /**
   * The window ends at the last archive update and spans one rate duration back, e.g. T - 86400
   * for a daily rate.
   */
  private void fillResultRecordWithAggregatedStats(DataRecord rec, String recordKey, StatsRate rate) {
    String dsName = StatisticsHelper.toDataSetName(recordKey);
    try {
      long endTime = db.getLastArchiveUpdateTime();
      long startTime = endTime - rate.getDurationInSeconds();
      for (ConsolFun cFunc : StatisticsHelper.CONSOL_FUN_TO_FIELD.keySet()) {
        String cFuncField = StatisticsHelper.CONSOL_FUN_TO_FIELD.get(cFunc);
        boolean cFuncIsEnabled = rec.getFormat().hasField(cFuncField);
        if (cFuncIsEnabled) {
          try {
            Float aggregate = null;
            // The minutely value is read directly as the last archived value; coarser rates are
            // recomputed from a finer base archive, and NaN or missing data is stored as null.
            if (StatsRate.MINUTELY.equals(rate)) {
              Float lastValue = getLastValue(recordKey, StatsRate.MINUTELY, cFunc);
              aggregate = Float.isNaN(lastValue) ? null : lastValue;
            } else {
              StatsRate baseRate = findBaseRate(rate, cFunc, rate.getDurationInSeconds());
              if (baseRate != null) {
                aggregate = aggregate(rate, baseRate, cFunc, recordKey, dsName, startTime);
              }
            }
            rec.setValue(cFuncField, aggregate);
          } catch (IOException e) {
            logError(e);
          }
        }
      }
    } catch (IOException e) {
      logError(e);
    }
  }

  /**
   * Walks to ever finer rates and returns the first whose archive for this function covers more
   * than the duration, measured as (rows + 1) times arcStep. For a daily duration, an hourly
   * archive with 23 rows gives 24 * 3600 = 86400, which is not enough, while 24 rows give 90000,
   * which is. It returns null once no finer rate remains.
   */
  protected StatsRate findBaseRate(StatsRate rate, ConsolFun cFunc, long durationInSeconds) throws IOException {
    if (rate == null) {
      return null;
    }
    StatsRate previousRate = rate.getPreviousRate();
    Map<ConsolFun, Integer> cFunToArchiveIndex = ratesToArchiveIndexes.get(previousRate);
    boolean hasArchives = cFunToArchiveIndex != null && !cFunToArchiveIndex.isEmpty();
    if (hasArchives) {
      Archive archive = db.getArchive(cFunToArchiveIndex.get(cFunc));
      int increasedRows = archive.getRows() + 1;
      long archiveDuration = increasedRows * archive.getArcStep();
      if (archiveDuration > durationInSeconds) {
        return previousRate;
      }
    }
    return findBaseRate(previousRate, cFunc, durationInSeconds);
  }

  /**
   * Expected values are the rate duration over the base duration, e.g. 24 for daily over hourly;
   * with xff 0.5, ten non-NaN values give 10 / 24 ≈ 0.42 and a null result. A short fetch is
   * logged but still evaluated.
   */
  private Float aggregate(StatsRate rate, StatsRate baseRate, ConsolFun cFunc, String recordKey, String dsName, long startTime) throws IOException {
    Integer archiveIndex = ratesToArchiveIndexes.get(baseRate).get(cFunc);

    FetchData fetchData = fetchData(cFunc, archiveIndex, recordKey, startTime);

    double[] values = new double[0];
    try {
      values = fetchData.getValues(dsName);
    } catch (Exception e) {
      logError(e);
    }
    float archiveRows = (float) rate.getDurationInSeconds() / baseRate.getDurationInSeconds();
    if (values.length < archiveRows) {
      logError(new Exception("Fetched values number less than archive step"));
    }
    boolean notEnoughData = notNullValuesCount(values) / archiveRows < properties.getXff();
    return notEnoughData ? null : Double.valueOf(fetchData.getAggregate(dsName, cFunc)).floatValue();
  }

  /**
   * Counts non-NaN entries as a float so the ratio in aggregate uses floating-point division.
   */
  private float notNullValuesCount(double[] values) {
    float notNullValuesCount = 0f;
    for (double val : values) {
      if (!Double.isNaN(val)) {
        ++notNullValuesCount;
      }
    }
    return notNullValuesCount;
  }

  /**
   * With no start time, the archive's start clamped to zero is used; a start past the archive end
   * is moved to the end, so the request still yields at least the last row.
   */
  private FetchData fetchData(ConsolFun consolFun, int archiveIndex, String /* null */ recordKeyOrNull, Long startTime) throws IOException {
    Archive archive = db.getArchive(archiveIndex);
    if (startTime == null) {
      startTime = Math.max(archive.getStartTime(), 0);
    }
    Long endTime = archive.getEndTime();
    if (startTime > endTime) {
      startTime = endTime;
    }
    FetchRequest fetchRequest = db.createFetchRequest(consolFun, startTime, endTime);
    // A key restricts the fetch to that key's data source; without one, every data source is
    // returned.
    if (!StringUtils.isEmpty(recordKeyOrNull)) {
      fetchRequest.setFilter(StatisticsHelper.toDataSetName(recordKeyOrNull));
    }
    try {
      // equals to = archive.fetchData(fetchRequest);
      return (FetchData) FETCH_DATA_METHOD.invoke(archive, new Object[]{fetchRequest});
    } catch (InvocationTargetException ex) {
      // Exceptions thrown by fetchData are unwrapped into an IOException carrying the original
      // cause.
      throw new IOException(ex.getTargetException().getMessage(), ex.getTargetException());
    } catch (IllegalArgumentException ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    } catch (IllegalAccessException ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  /**
   * Fetches from the archive end time to itself, so exactly one row is expected; any other result
   * is logged as a warning and returns NaN, as does a missing data source.
   */
  private Float fetchLastValue(ConsolFun consolFun, Integer arcIndex, String recordKey) {
    Float result = Float.NaN;
    if (dbIsOpened()) {
      try {
        String dsName = StatisticsHelper.toDataSetName(recordKey);
        if (db.getDatasource(dsName) != null) {
          long startTime = db.getArchive(arcIndex).getEndTime();
          FetchData fetchData = fetchData(consolFun, arcIndex, recordKey, startTime);
          double[] values = fetchData.getValues(dsName);

          if (values != null && values.length == 1) {
            result = new Float(values[0]);
          } else {
            LOGGER.warn(MessageFormat.format("Error getting last value for statistics with id: ''{0}'' function: ''{1}'' index: ''{2}'' recordKey: ''{3}''. Got values: {4}", id, consolFun, arcIndex, recordKey, Arrays.toString(values)));
          }
        }
      } catch (Exception e) {
        logError(e);
      }
    }
    return result;
  }

  /**
   * The values for an all-keys fetch align with getDsNames by index; each row's start date is its
   * end timestamp minus the archive step, and NaN rows are skipped, so rows exist only for
   * intervals holding data.
   */
  private void fillDataTableWithRawStats(DataTable result, String recordKey, boolean includeAllKeys, ConsolFun cFun, FetchData fetchData, HashMap<StatisticsHelper.DateAndKey, DataRecord> recordsCache) {
    long[] timestamps = fetchData.getTimestamps();
    double[][] valuesArray;
    if (includeAllKeys) {
      valuesArray = fetchData.getValues();
    } else {
      valuesArray = new double[1][];
      valuesArray[0] = fetchData.getValues(StatisticsHelper.toDataSetName(recordKey));
    }
    for (int iKey = 0, valuesArrayLength = valuesArray.length; iKey < valuesArrayLength; iKey++) {
      double[] values = valuesArray[iKey];
      String valueKey = recKey(fetchData.getDsNames()[iKey]);
      long arcStep = fetchData.getArcStep();
      for (int i = 0; i < fetchData.getRowCount(); i++) {
        long timestamp = timestamps[i];
        double value = values[i];
        Date endDate = org.rrd4j.core.Util.getDate(timestamp);
        Date startDate = org.rrd4j.core.Util.getDate(timestamp - arcStep);
        float floatValue = Double.valueOf(value).floatValue(); // Format conversion
        if (!Float.isNaN(floatValue)) {
          DataRecord rec = getOrAddRawStatsResultRecord(result, valueKey, startDate, endDate, recordsCache);
          rec.setValue(StatisticsHelper.CONSOL_FUN_TO_FIELD.get(cFun), floatValue);
        }
      }
    }
  }

  /**
   * A direct match covers keys that are already data-source names, as after
   * recreateDbWithKeepingData; otherwise the keys are searched, and if none matches the name is
   * returned as is.
   */
  private String recKey(String dsName) {
    if (sampleRecordKeys.contains(dsName)) {
      return dsName;
    } else {
      for (Iterator<String> iterator = sampleRecordKeys.iterator(); iterator.hasNext(); ) {
        String recordKey = iterator.next();
        if (Util.equals(dsName, StatisticsHelper.toDataSetName(recordKey))) {
          return recordKey;
        }
      }
    }
    // Unexpected
    LOGGER.error("Can't restore record key by data source name: " + dsName, new Throwable(id));
    return dsName;
  }

  /**
   * An IllegalArgumentException from a setter is logged, leaving the record only partly filled.
   */
  protected void fillDataRecord(DataRecord rec) {
    try {
      assert !StringUtils.isEmpty(id) : "Id can not be empty";
      rec.setValue(F_PROPERTIES, properties.toDataTable());
      rec.setValue(F_HEARTBEAT, syncHeartbeat);
      rec.setValue(F_RATES_TO_ARCHIVE_INDEXES, StatisticsHelper.rateIndexesToDataTable(ratesToArchiveIndexes));
      DataTable dt = new DataTable(new TableFormat(StatisticsHelper.FF_KEY));
      for (String recordKey : sampleRecordKeys) {
        dt.addRecord(new Object[]{recordKey});
      }
      rec.setValue(F_RECORD_KEYS, dt);
    } catch (IllegalArgumentException e) {
      logError(e);
    }
  }

  /**
   * Returns the live set, so changes made by update are visible to the caller.
   */
  public Set<String> getKeys() {
    return sampleRecordKeys;
  }

  @Override
  protected void finalize() throws Throwable {
    close();
    super.finalize();
  }

  /**
   * A non-null, non-zero heartbeat in the properties takes precedence over the sync heartbeat set
   * by setSyncPeriod.
   */
  public long getHeartBeat() {
    Long heartbeat = properties.getHeartbeat();
    return heartbeat != null && heartbeat != 0 ? StatisticsHelper.heartbeatFromMilliseconds(heartbeat) : syncHeartbeat;
  }
}
