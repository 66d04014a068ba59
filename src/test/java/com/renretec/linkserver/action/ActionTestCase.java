/*
 * setUp stores the server's caller controller in a protected field after the base setup, for
 * subclasses to run actions with.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * Base of the tests that run server actions: they run on behalf of the server's caller.
 */
public abstract class ActionTestCase extends ServerTestCase
{
  protected CallerController actionTestCallerController;
  
  public ActionTestCase(SetupType setupType)
  {
    super(setupType);
  }
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    actionTestCallerController = Server.getCallerController();
  }
}
