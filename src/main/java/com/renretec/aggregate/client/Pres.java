/*
 * Loads the bundle once, when the class is initialized, and gives every caller that same
 * ResourceBundle instance.
 */
package com.renretec.aggregate.client;

import java.util.ResourceBundle;

/**
 * Messages of the desktop client parts (GUI builder, dashboards), read from the pres.properties
 * bundle.
 */
public class Pres
{
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.aggregate.client.pres");

  public static ResourceBundle get()
  {
    return BUNDLE;
  }
}
