/*
 * Loads the package's message bundle once, when the class is loaded, and hands the same bundle to
 * every caller.
 */
package com.renretec.linkserver.plugin.device.http;

import java.util.ResourceBundle;

/**
 * Messages of the HTTP service, read from the lres.properties bundle beside this class.
 */
public class Lres
{
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.linkserver.plugin.device.http.lres");
  
  public static ResourceBundle get()
  {
    return BUNDLE;
  }
}
