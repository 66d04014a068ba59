/*
 * Loads the scripts message bundle once, when the class initializes, for the default locale, and
 * gives every caller of get that same bundle instance.
 */
package com.renretec.linkserver.plugin.context.scripts;

import java.util.ResourceBundle;

/**
 * Messages of the scripts plug-in, read from the lres.properties bundle beside this class.
 */
public class Lres
{
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.linkserver.plugin.context.scripts.lres");
  
  public static ResourceBundle get()
  {
    return BUNDLE;
  }
}
