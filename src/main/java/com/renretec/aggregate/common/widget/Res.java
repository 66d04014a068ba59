/*
 * Loads the widget message bundle once, when the class initializes, and returns that same bundle
 * on every get call.
 */
package com.renretec.aggregate.common.widget;

import java.util.ResourceBundle;

/**
 * Messages of the widget model, read from the widget res.properties bundle.
 */
public class Res
{
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.aggregate.common.widget.res");
  
  public static ResourceBundle get()
  {
    return BUNDLE;
  }
}
