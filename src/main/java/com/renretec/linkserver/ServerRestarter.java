/*
 * Wraps the static Server.restart call as a Runnable so it can be handed to code that runs tasks.
 */
package com.renretec.linkserver;

/**
 * Restarts the server when run. The failover cluster node runs it once the master node beats
 * again.
 */
public class ServerRestarter implements Runnable {

  @Override
  public void run() {
    Server.restart();
  }
}
