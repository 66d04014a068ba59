package com.renretec.linkserver.plugin.context.compliancepolicies;

import java.util.ResourceBundle;

/**
 * Messages of the compliance policies plug-in, read from the lres.properties bundle beside this class.
 */
public class Lres
{
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.linkserver.plugin.context.compliancepolicies.lres");
  
  public static ResourceBundle get()
  {
    return BUNDLE;
  }
}
