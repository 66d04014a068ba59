/*
 * Base for server-side event listeners; getCallerController always returns the server's caller
 * controller, so every subclass acts under it.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.linkserver.Server;

public abstract class ServerEventListener extends DefaultContextEventListener<CallerController<ServerCallerData>>
{
  @Override
  public CallerController<ServerCallerData> getCallerController()
  {
    return Server.getCallerController();
  }
}
