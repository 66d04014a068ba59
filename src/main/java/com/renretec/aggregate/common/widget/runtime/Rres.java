/*
 * Holds the runtime message bundle, loaded once when the class is first used; a missing bundle
 * makes that class initialization fail.
 */
package com.renretec.aggregate.common.widget.runtime;

import java.util.ResourceBundle;

/**
 * Messages of the widget runtime, read from the runtime res.properties bundle.
 */
public class Rres
{
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.aggregate.common.widget.runtime.res");
  
  public static ResourceBundle get()
  {
    return BUNDLE;
  }
}
