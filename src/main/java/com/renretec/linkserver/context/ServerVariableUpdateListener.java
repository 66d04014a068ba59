/*
 * Subscribes by variable name alone and answers every request for its caller controller with the
 * server-wide one, which is fetched from Server on each call rather than stored.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.VariableUpdateListener;
import com.renretec.linkserver.Server;

/**
 * Listener of one variable's updates whose callbacks always run under the server-wide caller
 * controller, whoever subscribed. Subclasses implement handleUpdate.
 */
public abstract class ServerVariableUpdateListener extends VariableUpdateListener
{
  public ServerVariableUpdateListener(String variable)
  {
    super(variable, null);
  }
  
  @Override
  public CallerController<ServerCallerData> getCallerController()
  {
    return Server.getCallerController();
  }
}
