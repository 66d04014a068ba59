/*
 * Loads the bundle once, when the class initializes, and always hands out that same instance.
 */
package com.renretec.web;

import java.util.ResourceBundle;

/**
 * Messages of the web desktop, read from the res.properties bundle.
 */
public class Res {

  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.web.res");

  public static ResourceBundle get() {
    return BUNDLE;
  }
}
