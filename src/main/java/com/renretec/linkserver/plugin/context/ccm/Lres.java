/*
 * Loads the plug-in's message bundle once, for the default locale, when the class initializes. A
 * missing bundle makes that initialization fail.
 */
package com.renretec.linkserver.plugin.context.ccm;

import java.util.ResourceBundle;

/**
 * Messages of the configuration management plug-in, read from the lres.properties bundle beside this class.
 */
public class Lres
{
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.linkserver.plugin.context.ccm.lres");
  
  public static ResourceBundle get()
  {
    return BUNDLE;
  }
}
