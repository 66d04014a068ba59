/*
 * Lists three rates from finest to coarsest; the declaration order matters, because
 * getPreviousRate steps down by ordinal.
 */
package com.renretec.linkserver.spc;

import com.renretec.aggregate.common.util.TimeHelper;

/**
 * Consolidation rates of a statistics channel, from the finest up. Each rate has a row of
 * archives whose store period is the ChannelProperties field named by getField(), and is
 * identified in charts by its TimeHelper unit code.
 */
public enum StatsRate {
  MINUTELY(2, "minutelyStats"),
  HOURLY(3, "hourlyStats"),
  DAILY(4, "dailyStats");
  
  private final int timeUnit;
  private final String field;
  
  private StatsRate(int timeUnit, String field) {
    this.timeUnit = timeUnit;
    this.field = field;
  }
  
  /**
   * TimeHelper unit code of the rate: 2 minute, 3 hour, 4 day.
   */
  public int getTimeUnit() {
    return timeUnit;
  }
  
  /**
   * Name of the ChannelProperties field holding the store period of this rate.
   */
  public String getField() {
    return field;
  }
  
  /**
   * Length of one row of this rate: 60 for MINUTELY, 3600 for HOURLY, 86400 for DAILY.
   */
  public long getDurationInSeconds() {
    // The unit length is in milliseconds and is divided down to seconds, e.g. HOURLY: 3600000 /
    // 1000 = 3600.
    return TimeHelper.getTimeUnit(timeUnit).getLength() / 1000;
  }
  
  /**
   * The next finer rate, or null for the finest.
   */
  public StatsRate getPreviousRate() {
    // Example: HOURLY has ordinal 1 and gives values()[0], which is MINUTELY; MINUTELY has ordinal
    // 0 and gives null.
    return ordinal() > 0 ? values()[ordinal() - 1] : null;
  }
}
