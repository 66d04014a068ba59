/*
 * Static, stateless answers: getKey always returns NO_KEY and getRemainingTrial always 0, so every
 * call gives the same values.
 */
package com.renretec.linkserver.security;

/**
 * Licence key and trial facts. The server uses no activation key and has no trial: the key reads
 * as {@link #NO_KEY}, which also makes cluster node ids ("Master-none", "Failover-none") stable.
 */
public class LicenseManager {
  /**
   * Reported in place of an activation key.
   */
  public static final String NO_KEY = "none";
  
  public static String getKey() {
    return NO_KEY;
  }
  
  /**
   * Days left in the trial period; 0 as there is no trial.
   */
  public static int getRemainingTrial() {
    return 0;
  }
}
