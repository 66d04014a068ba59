/*
 * Loads the dashboards plug-in's message bundle once, for the default locale, at class
 * initialization.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import java.util.ResourceBundle;

/**
 * Messages of the dashboards plug-in, read from the lres.properties bundle beside this class.
 */
public class Lres
{
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.linkserver.plugin.context.dashboards.lres");
  
  public static ResourceBundle get()
  {
    return BUNDLE;
  }
}
