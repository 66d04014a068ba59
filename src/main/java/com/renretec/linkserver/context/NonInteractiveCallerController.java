/*
 * Logs in as the given user with the given permissions during construction, so the controller can
 * be used as soon as it exists; the second constructor reads the name and permissions from a user
 * context.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.AbstractCallerController;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.linkserver.user.UserContext;

/**
 * Caller controller of server-side work done on behalf of a user with no client behind it (a
 * user's own actions, a group's internal reads and writes). It is created logged in as the user,
 * with caller data of its own, and is registered like every controller, so a change of the user's
 * permissions re-logs it too.
 */
public class NonInteractiveCallerController extends AbstractCallerController<ServerCallerData>
{
  public NonInteractiveCallerController(String username, Permissions permissions)
  {
    // Every controller gets fresh caller data of its own, so its action history and other
    // per-caller state are never shared with another controller.
    super(new ServerCallerData());
    
    login(username, permissions);
  }
  
  /**
   * Acts as the owner of the user context, with the user's current permissions.
   */
  public NonInteractiveCallerController(UserContext userContext)
  {
    this(userContext.getName(), userContext.getUserPermissions());
  }
}
