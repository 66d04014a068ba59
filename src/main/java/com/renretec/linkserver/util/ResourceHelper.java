/*
 * Builds the customization directory from the runtime configuration's home directory and returns
 * it as a file URL.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.Log;
import com.renretec.linkserver.Server;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where the server's customized resources are.
 */
public class ResourceHelper {

  private static final String CUSTOMIZATION_DIRECTORY = "customization";

  /**
   * The "customization" directory under the server's home directory, holding resources that
   * replace the built-in ones, or null if there is none.
   */
  public static URL getCustomizationUrl() {
    File dir = new File(Server.getRuntimeConfig().getHomeDirectory(), CUSTOMIZATION_DIRECTORY);

    // A missing path and a plain file of that name both give null.
    if (!dir.isDirectory()) {
      return null;
    }

    try {
      return dir.toURI().toURL();
    } catch (MalformedURLException ex) {
      Log.RESOURCE.warn("Invalid customization directory: " + dir, ex);
      return null;
    }
  }
}
