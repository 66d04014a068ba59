/*
 * Loads the driver's message bundle once, when the class is first used, and returns that same
 * bundle on every call.
 */
package com.renretec.linkserver.plugin.device.snmp;

import java.util.ResourceBundle;

/**
 * Messages of the SNMP driver, read from the lres.properties bundle beside this class.
 */
public class Lres
{
  /**
   * ResourceBundle.getBundle picks the variant for the default locale and throws if no bundle has
   * this base name, which makes the class fail to initialize.
   */
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.linkserver.plugin.device.snmp.lres");
  
  public static ResourceBundle get()
  {
    return BUNDLE;
  }
}
