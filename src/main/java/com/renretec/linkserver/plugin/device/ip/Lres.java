/*
 * Gives the IP host plug-in one shared message bundle. It is loaded for the default locale when
 * the class loads, and reinit swaps it for another locale.
 */
package com.renretec.linkserver.plugin.device.ip;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Messages of the IP host device driver and its services, read from the lres.properties bundle beside this class.
 */
public class Lres
{
  private static final String BUNDLE_NAME = "com.renretec.linkserver.plugin.device.ip.lres";
  
  /**
   * Not final, so that reinit can replace it; a caller that kept the result of get() keeps reading
   * the old bundle.
   */
  private static ResourceBundle BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
  
  public static ResourceBundle get()
  {
    return BUNDLE;
  }
  
  /**
   * Reads the messages again for the locale.
   */
  public static void reinit(Locale locale)
  {
    BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, locale);
  }
}
