/*
 * Looks up context paths for actions through a ContextManager, falling back to a fixed default
 * caller. The processor's resolve step looks up dropped or picked source paths through getContext.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;

/**
 * Where the action manager of one caller (a client session, a user) finds the contexts its actions
 * refer to by path, e.g. the contexts dropped onto an action or picked by the user.
 */
public class ServerActionDirectory
{
  private final CallerController callerController;
  private final ContextManager contextManager;
  
  public ServerActionDirectory(CallerController callerController, ContextManager contextManager)
  {
    this.callerController = callerController;
    this.contextManager = contextManager;
  }
  
  /**
   * The context of the path as seen by the caller (the directory's caller when null), or null when
   * there is none or the caller may not see it.
   */
  Context getContext(String path, CallerController caller)
  {
    // A null path or a directory built without a manager gives null instead of failing, and
    // resolve then skips the record.
    if (path == null || contextManager == null)
    {
      return null;
    }
    
    return contextManager.get(path, caller != null ? caller : callerController);
  }
  
  @Override
  public String toString()
  {
    return "actions of " + callerController;
  }
}
