/*
 * Loads the widgets plug-in's message bundle once, when the class initializes, and hands that same
 * ResourceBundle to every caller.
 */
package com.renretec.linkserver.plugin.context.widgets;

import java.util.ResourceBundle;

/**
 * Messages of the widgets plug-in, read from the lres.properties bundle beside this class.
 */
public class Lres
{
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.linkserver.plugin.context.widgets.lres");
  
  public static ResourceBundle get()
  {
    return BUNDLE;
  }
}
