/*
 * Loads the plug-in's message bundle once, at class initialisation, and returns that same
 * ResourceBundle to every caller.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import java.util.ResourceBundle;

/**
 * Messages of the IP SLA plug-in, read from the lres.properties bundle beside this class.
 */
public class Lres
{
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.linkserver.plugin.context.ipsla.lres");
  
  public static ResourceBundle get()
  {
    return BUNDLE;
  }
}
