/*
 * Bean of a channel's settings backed by a record of FORMAT: the static block defines each field's
 * type, default and choices, the superclass copies the record into the private fields, and getters
 * and setters touch only those fields. getKeyFieldOrNull, getRrdMinValue and getRrdMaxValue
 * combine several settings into what the rrd4j store needs. equals and hashCode cover all nineteen
 * settings, so two beans are equal exactly when every setting matches; toString shows only a few.
 */
package com.renretec.linkserver.spc;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Lsres;

import java.util.Objects;

import org.rrd4j.DsType;

/**
 * Settings of one statistics channel: how a sample is computed from the variable value
 * (expression, per-record keys), how it is stored by rrd4j (data source type, step, heartbeat,
 * storage backend), which archives are kept (store period per rate, consolidation functions) and
 * how out-of-range and null samples are handled. Periods are in milliseconds; a store period of 0
 * or null keeps no archive for that rate.
 */
public class ChannelProperties extends AggreGateBean {
  
  public static final String F_EXPRESSION = "expression";
  public static final String F_TYPE = "type";
  public static final String F_USE_KEY_FIELD = "useKeyField";
  public static final String F_KEY_FIELD = "keyField";
  public static final String F_STEP = "step";
  public static final String F_HEARTBEAT = "heartbeat";
  public static final String F_XFF = "xff";
  public static final String F_AVERAGE = "average";
  public static final String F_MINIMUM = "minimum";
  public static final String F_MAXIMUM = "maximum";
  public static final String F_TOTAL = "total";
  public static final String F_MIN_VALUE = "minValue";
  public static final String F_MAX_VALUE = "maxValue";
  public static final String F_OUT_OF_RANGE_VALUES_HANDLING = "outOfRangeValuesHandling";
  public static final String F_NULL_VALUES_PROCESSING = "nullValuesProcessing";
  public static final String F_STORAGE = "storage";
  
  /**
   * Out-of-range samples are stored as they are.
   */
  public static final int OUT_OF_RANGE_KEEP = 0;
  /**
   * Out-of-range samples are stored as unknown (the bounds become the data source limits).
   */
  public static final int OUT_OF_RANGE_DISCARD = 1;
  /**
   * Out-of-range samples are replaced by the nearest bound (see Statistics.preprocess).
   */
  public static final int OUT_OF_RANGE_REPLACE_WITH_BOUND = 3;
  
  /**
   * A null sample is stored as unknown.
   */
  public static final int NULL_VALUES_UNKNOWN = 0;
  /**
   * A null sample counts as zero (see Statistics.preprocess).
   */
  public static final int NULL_VALUES_ZERO = 2;
  
  /**
   * Storage codes are the keys of StatisticsHelper.BACKEND_FACTORY_MAP; a new code needs an entry
   * there too.
   */
  public static final int STORAGE_FILE_MAPPED = 0;
  public static final int STORAGE_FILE = 1;
  /**
   * Kept in memory only; switching a channel to it deletes its file (see Statistics).
   */
  public static final int STORAGE_MEMORY = 2;
  
  /**
   * MINUTE is 60000L, so DAY (86400000) and the products 30 * DAY and 365 * DAY below are computed
   * in long; 365 * DAY is 31536000000, which would overflow an int.
   */
  private static final long MINUTE = 60L * 1000;
  private static final long DAY = 24 * 60 * MINUTE;
  
  /**
   * The step defaults to one minute, 60000 ms.
   */
  public static final FieldFormat FF_STEP = FieldFormat.create("<" + F_STEP + "><L><A=" + MINUTE + "><D=" + Lsres.get().getString("spcStep") + "><E=period>");
  
  /**
   * Fields are added in the static block below; the order of addField calls is the column order of
   * FORMAT.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static {
    // The expression is nullable (F=N) and has no default, so a default bean has a null expression
    // until one is set.
    FORMAT.addField("<" + F_EXPRESSION + "><S><F=N><D=" + Cres.get().getString("expression") + "><E=expression>");
    
    // Choices are DsType enum names, so the stored type is a constant name such as "GAUGE", the
    // default.
    FieldFormat ff = FieldFormat.create("<" + F_TYPE + "><S><A=" + DsType.GAUGE.name() + "><D=" + Lsres.get().getString("spcType") + ">");
    ff.addSelectionValue(DsType.GAUGE.name(), Lsres.get().getString("spcTypeGauge"));
    ff.addSelectionValue(DsType.COUNTER.name(), Lsres.get().getString("spcTypeCounter"));
    ff.addSelectionValue(DsType.DERIVE.name(), Lsres.get().getString("spcTypeDerive"));
    ff.addSelectionValue(DsType.ABSOLUTE.name(), Lsres.get().getString("spcTypeAbsolute"));
    FORMAT.addField(ff);
    
    // Keys are off by default; the key field name is nullable and only counts when useKeyField is
    // set (see getKeyFieldOrNull).
    FORMAT.addField("<" + F_USE_KEY_FIELD + "><B><A=0><D=" + Lsres.get().getString("spcUseKeyField") + ">");
    FORMAT.addField("<" + F_KEY_FIELD + "><S><F=N><D=" + Lsres.get().getString("spcKeyField") + ">");
    
    FORMAT.addField(FF_STEP);
    // Heartbeat has no default and is nullable, unlike step.
    FORMAT.addField("<" + F_HEARTBEAT + "><L><F=N><D=" + Lsres.get().getString("spcHeartbeat") + "><E=period>");
    FORMAT.addField("<" + F_XFF + "><F><A=0.5><D=" + Lsres.get().getString("spcXff") + ">");
    
    // Default store periods: one day of minutely rows, 30 days of hourly and 365 days of daily;
    // each product is computed before the string concatenation because * binds tighter than +.
    FORMAT.addField("<" + StatsRate.MINUTELY.getField() + "><L><F=N><A=" + DAY + "><D=" + Lsres.get().getString("spcMinutelyStats") + "><E=period>");
    FORMAT.addField("<" + StatsRate.HOURLY.getField() + "><L><F=N><A=" + 30 * DAY + "><D=" + Lsres.get().getString("spcHourlyStats") + "><E=period>");
    FORMAT.addField("<" + StatsRate.DAILY.getField() + "><L><F=N><A=" + 365 * DAY + "><D=" + Lsres.get().getString("spcDailyStats") + "><E=period>");
    
    // Average, minimum and maximum archives are on by default, total off;
    // StatisticsHelper.CONSOL_FUN_TO_FIELD maps each flag to its rrd4j function.
    FORMAT.addField("<" + F_AVERAGE + "><B><A=1><D=" + Cres.get().getString("average") + ">");
    FORMAT.addField("<" + F_MINIMUM + "><B><A=1><D=" + Cres.get().getString("minimum") + ">");
    FORMAT.addField("<" + F_MAXIMUM + "><B><A=1><D=" + Cres.get().getString("maximum") + ">");
    FORMAT.addField("<" + F_TOTAL + "><B><A=0><D=" + Cres.get().getString("total") + ">");
    
    // Bounds are nullable; with no bound set, the rrd limits stay NaN even when discarding.
    FORMAT.addField("<" + F_MIN_VALUE + "><F><F=N><D=" + Lsres.get().getString("spcMinValue") + ">");
    FORMAT.addField("<" + F_MAX_VALUE + "><F><F=N><D=" + Lsres.get().getString("spcMaxValue") + ">");
    
    // The default, KEEP, stores samples unchanged.
    ff = FieldFormat.create("<" + F_OUT_OF_RANGE_VALUES_HANDLING + "><I><A=" + OUT_OF_RANGE_KEEP + "><D=" + Lsres.get().getString("spcOutOfRangeValues") + ">");
    // The selection codes are the OUT_OF_RANGE constants above; setOutOfRangeValuesHandling stores
    // any int it is given.
    ff.addSelectionValue(OUT_OF_RANGE_KEEP, Lsres.get().getString("spcOutOfRangeKeep"));
    ff.addSelectionValue(OUT_OF_RANGE_DISCARD, Lsres.get().getString("spcOutOfRangeDiscard"));
    ff.addSelectionValue(OUT_OF_RANGE_REPLACE_WITH_BOUND, Lsres.get().getString("spcOutOfRangeReplace"));
    FORMAT.addField(ff);
    
    // The default stores a null sample as unknown.
    ff = FieldFormat.create("<" + F_NULL_VALUES_PROCESSING + "><I><A=" + NULL_VALUES_UNKNOWN + "><D=" + Lsres.get().getString("spcNullValues") + ">");
    ff.addSelectionValue(NULL_VALUES_UNKNOWN, Lsres.get().getString("spcNullValuesUnknown"));
    ff.addSelectionValue(NULL_VALUES_ZERO, Lsres.get().getString("spcNullValuesZero"));
    FORMAT.addField(ff);
    
    // The default storage is the file-mapped backend.
    ff = FieldFormat.create("<" + F_STORAGE + "><I><A=" + STORAGE_FILE_MAPPED + "><D=" + Lsres.get().getString("spcStorage") + ">");
    ff.addSelectionValue(STORAGE_FILE_MAPPED, Lsres.get().getString("spcStorageFileMapped"));
    ff.addSelectionValue(STORAGE_FILE, Lsres.get().getString("spcStorageFile"));
    ff.addSelectionValue(STORAGE_MEMORY, Lsres.get().getString("spcStorageMemory"));
    FORMAT.addField(ff);
  }
  
  // No field initializers: the superclass constructor fills the fields from the record first.
  private String expression;
  /**
   * Boxed fields (Long, Float) match the nullable F=N formats and can hold null; the primitive
   * fields match formats without F=N.
   */
  private String type;
  private boolean useKeyField;
  private String keyField;
  private Long step;
  private Long heartbeat;
  private Float xff;
  private Long minutelyStats;
  private Long hourlyStats;
  private Long dailyStats;
  private boolean average;
  private boolean minimum;
  private boolean maximum;
  private boolean total;
  private Float minValue;
  private Float maxValue;
  /**
   * Holds one of the OUT_OF_RANGE codes; only DISCARD changes getRrdMinValue and getRrdMaxValue.
   */
  private int outOfRangeValuesHandling;
  private int nullValuesProcessing;
  /**
   * Holds a storage code: STORAGE_FILE_MAPPED, STORAGE_FILE or STORAGE_MEMORY.
   */
  private int storage;
  
  /**
   * The defaults of FORMAT.
   */
  public ChannelProperties() {
    // A fresh DataRecord of FORMAT holds each field's default, which the superclass then copies
    // into the fields.
    super(FORMAT, new DataRecord(FORMAT));
  }
  
  public ChannelProperties(DataRecord data) {
    super(FORMAT, data);
  }
  
  /**
   * The defaults with the given sample expression.
   */
  public ChannelProperties(Expression expression) {
    // this() must run first: it fills all defaults, and only then is the expression overwritten; a
    // null expression leaves it null.
    this();
    this.expression = expression != null ? expression.getText() : null;
  }
  
  public String getExpression() {
    return expression;
  }
  
  public void setExpression(String expression) {
    this.expression = expression;
  }
  
  /**
   * Name of the rrd4j data source type (DsType).
   */
  public String getType() {
    return type;
  }
  
  /**
   * No check against the format's choices: any text is stored as given, as with the other setters.
   */
  public void setType(String type) {
    this.type = type;
  }
  
  public boolean isUseKeyField() {
    return useKeyField;
  }
  
  public void setUseKeyField(boolean useKeyField) {
    this.useKeyField = useKeyField;
  }
  
  public String getKeyField() {
    return keyField;
  }
  
  public void setKeyField(String keyField) {
    this.keyField = keyField;
  }
  
  /**
   * The key field, or null when keys are not used or no key field is named (records are then
   * keyed by their index).
   */
  public String getKeyFieldOrNull() {
    // Examples: useKeyField true with "id" gives "id"; true with "" or null gives null; false
    // gives null whatever keyField holds.
    return useKeyField && keyField != null && keyField.length() > 0 ? keyField : null;
  }
  
  public Long getStep() {
    return step;
  }
  
  public void setStep(Long step) {
    this.step = step;
  }
  
  public Long getHeartbeat() {
    return heartbeat;
  }
  
  public void setHeartbeat(Long heartbeat) {
    this.heartbeat = heartbeat;
  }
  
  public Float getXff() {
    return xff;
  }
  
  public void setXff(Float xff) {
    this.xff = xff;
  }
  
  public Long getMinutelyStats() {
    return minutelyStats;
  }
  
  public void setMinutelyStats(Long minutelyStats) {
    this.minutelyStats = minutelyStats;
  }
  
  public Long getHourlyStats() {
    return hourlyStats;
  }
  
  public void setHourlyStats(Long hourlyStats) {
    this.hourlyStats = hourlyStats;
  }
  
  public Long getDailyStats() {
    return dailyStats;
  }
  
  public void setDailyStats(Long dailyStats) {
    this.dailyStats = dailyStats;
  }
  
  public boolean isAverage() {
    return average;
  }
  
  public void setAverage(boolean average) {
    this.average = average;
  }
  
  public boolean isMinimum() {
    return minimum;
  }
  
  public void setMinimum(boolean minimum) {
    this.minimum = minimum;
  }
  
  public boolean isMaximum() {
    return maximum;
  }
  
  public void setMaximum(boolean maximum) {
    this.maximum = maximum;
  }
  
  public boolean isTotal() {
    return total;
  }
  
  public void setTotal(boolean total) {
    this.total = total;
  }
  
  public Float getMinValue() {
    return minValue;
  }
  
  public void setMinValue(Float minValue) {
    this.minValue = minValue;
  }
  
  public Float getMaxValue() {
    return maxValue;
  }
  
  public void setMaxValue(Float maxValue) {
    this.maxValue = maxValue;
  }
  
  public int getOutOfRangeValuesHandling() {
    return outOfRangeValuesHandling;
  }
  
  public void setOutOfRangeValuesHandling(int outOfRangeValuesHandling) {
    this.outOfRangeValuesHandling = outOfRangeValuesHandling;
  }
  
  public int getNullValuesProcessing() {
    return nullValuesProcessing;
  }
  
  public void setNullValuesProcessing(int nullValuesProcessing) {
    this.nullValuesProcessing = nullValuesProcessing;
  }
  
  public int getStorage() {
    return storage;
  }
  
  public void setStorage(int storage) {
    this.storage = storage;
  }
  
  /**
   * Lower limit of the rrd4j data source: the minimum value when out-of-range samples are
   * discarded, otherwise NaN (no limit).
   */
  public double getRrdMinValue() {
    // Example: DISCARD with minValue 0 gives 0.0; KEEP or REPLACE_WITH_BOUND with the same
    // minValue gives NaN, as does DISCARD with no minValue.
    return outOfRangeValuesHandling == OUT_OF_RANGE_DISCARD && minValue != null ? minValue.doubleValue() : Double.NaN;
  }
  
  /**
   * Upper limit of the rrd4j data source: the maximum value when out-of-range samples are
   * discarded, otherwise NaN (no limit).
   */
  public double getRrdMaxValue() {
    // Same rule as getRrdMinValue, applied to maxValue.
    return outOfRangeValuesHandling == OUT_OF_RANGE_DISCARD && maxValue != null ? maxValue.doubleValue() : Double.NaN;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ChannelProperties)) {
      return false;
    }
    ChannelProperties other = (ChannelProperties) obj;
    // Compares every field, including storage and the range settings, so changing any single
    // setting makes two beans unequal.
    return Objects.equals(expression, other.expression) && Objects.equals(type, other.type) && useKeyField == other.useKeyField
        && Objects.equals(keyField, other.keyField) && Objects.equals(step, other.step) && Objects.equals(heartbeat, other.heartbeat)
        && Objects.equals(xff, other.xff) && Objects.equals(minutelyStats, other.minutelyStats) && Objects.equals(hourlyStats, other.hourlyStats)
        && Objects.equals(dailyStats, other.dailyStats) && average == other.average && minimum == other.minimum && maximum == other.maximum
        && total == other.total && Objects.equals(minValue, other.minValue) && Objects.equals(maxValue, other.maxValue)
        && outOfRangeValuesHandling == other.outOfRangeValuesHandling && nullValuesProcessing == other.nullValuesProcessing && storage == other.storage;
  }
  
  @Override
  public int hashCode() {
    // Hashes the same nineteen fields that equals compares, keeping the two consistent; primitives
    // are boxed by Objects.hash.
    return Objects.hash(expression, type, useKeyField, keyField, step, heartbeat, xff, minutelyStats, hourlyStats, dailyStats, average, minimum, maximum, total,
        minValue, maxValue, outOfRangeValuesHandling, nullValuesProcessing, storage);
  }
  
  @Override
  public String toString() {
    // Only expression, type, step and storage appear, so two unequal beans can print the same.
    return "ChannelProperties [expression=" + expression + ", type=" + type + ", step=" + step + ", storage=" + storage + "]";
  }
}
