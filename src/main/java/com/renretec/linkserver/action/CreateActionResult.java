/*
 * Keeps the one context passed in and returns it unchanged from getCreatedContext.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.server.ServerContext;

/**
 * Result of an action that created a context: the created context.
 */
public class CreateActionResult implements ActionResult
{
  private final ServerContext createdContext;
  
  public CreateActionResult(ServerContext createdContext)
  {
    this.createdContext = createdContext;
  }
  
  public ServerContext getCreatedContext()
  {
    return createdContext;
  }
  
  @Override
  public String toString()
  {
    // Prints "created: " followed by the context's own toString, or "created: null".
    return "created: " + createdContext;
  }
}
