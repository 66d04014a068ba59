/*
 * Holds one extra web application's context path and local path, plus the server-side handle
 * returned when it is deployed. That handle is the only mutable state: deploy stores it, and stop
 * uses it to unregister the application and then clears it.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.linkserver.Server;

import org.apache.catalina.Context;

/**
 * A web application that runs in the embedded web server besides the built-in ones. It is added
 * with EmbeddedTomcat.addAdditionalWebApplication before the web server starts, which then calls
 * init(), deploy() once the built-in applications are registered, and stop() when it stops.
 */
public class WebApplication {

  private final String contextPath;
  private final String localPath;

  /**
   * Null before deploy and after stop, so stop does nothing on an application that is not
   * deployed, including a second stop.
   */
  private Context context;

  /**
   * @param contextPath
   *          the path the application is served under, e.g. "/reports"
   * @param localPath
   *          the application's directory or WAR file
   */
  public WebApplication(String contextPath, String localPath) {
    this.contextPath = contextPath;
    this.localPath = localPath;
  }

  /**
   * Prepares the application before the web server's own applications are registered. Nothing is
   * needed for an application served from its directory or WAR file.
   */
  public void init() throws AggreGateException {
  }

  /**
   * Registers the application with the web server.
   */
  public void deploy() throws AggreGateException {
    // Replaces any handle already held.
    context = Server.getEmbeddedTomcat().registerWebApplication(contextPath, localPath);
  }

  /**
   * Removes the application from the web server.
   */
  public void stop() throws AggreGateException {
    if (context != null) {
      Server.getEmbeddedTomcat().unregisterWebApplication(context);
      context = null;
    }
  }
}
