/*
 * Base class for tests of one server context: it starts the whole server through ServerTestCase,
 * and setUpContextManager makes the context the root of a separate, started context manager.
 */
package com.renretec.linkserver.tests;

import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.context.ServerContextManager;

/**
 * Base of the tests of a single server context: the whole server runs (NORMAL setup) and the
 * tested context gets a context manager of its own with it as the root.
 */
public abstract class ContextTestCase extends ServerTestCase
{
  public ContextTestCase()
  {
    super(SetupType.NORMAL);
  }
  
  /**
   * The manager is started at once. Nothing here keeps or stops it, so the caller is responsible
   * for stopping it.
   */
  public ServerContextManager setUpContextManager(ServerContext root)
  {
    ServerContextManager cm = new ServerContextManager();
    cm.setRoot(root);
    cm.start();
    return cm;
  }
}
