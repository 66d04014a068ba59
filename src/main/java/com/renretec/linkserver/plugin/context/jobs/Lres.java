/*
 * Loads the plug-in's message bundle once, when the class is first used, and hands the same bundle
 * to every caller.
 */
package com.renretec.linkserver.plugin.context.jobs;

import java.util.ResourceBundle;

/**
 * Messages of the scheduled jobs plug-in, read from the lres.properties bundle beside this class.
 */
public class Lres
{
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.linkserver.plugin.context.jobs.lres");
  
  public static ResourceBundle get()
  {
    return BUNDLE;
  }
}
