/*
 * Loads the resource bundle that holds the VoIP plugin's text once and hands it out.
 */
package com.renretec.linkserver.plugin.context.voip;

import java.util.ResourceBundle;

/**
 * Messages of the VoIP plug-in, read from the lres.properties bundle beside this class.
 */
public class Lres
{
  /**
   * The bundle is loaded when the class initializes; if it cannot be found,
   * ResourceBundle.getBundle throws MissingResourceException and the class fails to load.
   */
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.linkserver.plugin.context.voip.lres");
  
  public static ResourceBundle get()
  {
    return BUNDLE;
  }
}
