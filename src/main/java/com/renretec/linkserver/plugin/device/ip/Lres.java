package com.renretec.linkserver.plugin.device.ip;

import java.util.ResourceBundle;

/**
 * Messages of the IP host device driver and its services, read from the lres.properties bundle beside this class.
 */
public class Lres
{
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.linkserver.plugin.device.ip.lres");
  
  public static ResourceBundle get()
  {
    return BUNDLE;
  }
}
