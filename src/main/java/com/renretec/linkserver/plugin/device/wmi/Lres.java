/*
 * Loads the WMI driver's message bundle once, at class initialisation, and returns that same
 * bundle on every call.
 */
package com.renretec.linkserver.plugin.device.wmi;

import java.util.ResourceBundle;

/**
 * Messages of the WMI device driver, read from the lres.properties bundle beside this class.
 */
public class Lres
{
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.linkserver.plugin.device.wmi.lres");
  
  public static ResourceBundle get()
  {
    return BUNDLE;
  }
}
