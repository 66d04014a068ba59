/*
 * Loads the bundle once, when the class is first used; a missing bundle fails the class's
 * initialization.
 */
package com.renretec.linkserver.plugin.context.filters;

import java.util.ResourceBundle;

/**
 * Messages of the event filters plug-in, read from the lres.properties bundle beside this class.
 */
public class Lres
{
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.linkserver.plugin.context.filters.lres");
  
  public static ResourceBundle get()
  {
    return BUNDLE;
  }
}
