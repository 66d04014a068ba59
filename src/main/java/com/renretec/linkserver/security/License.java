/*
 * Immutable holder of licence facts: the package-private constructor lets only the security
 * package create one, and the getters return the stored values unchanged.
 */
package com.renretec.linkserver.security;

import java.util.Date;

/**
 * Licence facts the server reports. The server holds no licence: every fact is "none" (no date,
 * no version range, no trial period, no device limit) and the holder reads as unlicensed.
 */
public class License {
  private final Date date;
  private final String holder;
  private final String version;
  private final int period;
  /**
   * Boxed so that null can mean no limit, which an int could not express.
   */
  private final Integer devices;
  
  /**
   * Argument order is date, holder, version, period, devices; SecurityDirector passes null, the
   * unlicensed text, null, 0 and null.
   */
  License(Date date, String holder, String version, int period, Integer devices) {
    this.date = date;
    this.holder = holder;
    this.version = version;
    this.period = period;
    this.devices = devices;
  }
  
  /**
   * Issue date, or null.
   */
  public Date getDate() {
    return date;
  }
  
  public String getHolder() {
    return holder;
  }
  
  /**
   * Range of server versions covered, or null.
   */
  public String getVersion() {
    return version;
  }
  
  /**
   * Trial period in days; 0 when there is none.
   */
  public int getPeriod() {
    return period;
  }
  
  /**
   * Maximum number of devices, or null when there is no limit.
   */
  public Integer getDevices() {
    return devices;
  }
}
