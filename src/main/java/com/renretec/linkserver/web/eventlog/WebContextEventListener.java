/*
 * Ties a listener to a session rather than to a fixed caller: getCallerController reads the
 * session each time it is asked. Subclasses supply the event handling. The session reference is
 * required and never changes.
 */
package com.renretec.linkserver.web.eventlog;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.web.SessionContext;

/**
 * Base of context event listeners working for a web desktop session: events reach it on behalf of
 * the session's current caller.
 */
public abstract class WebContextEventListener extends DefaultContextEventListener<CallerController> {

  private final SessionContext sessionContext;

  public WebContextEventListener(SessionContext sessionContext) {
    if (sessionContext == null) {
      throw new NullPointerException();
    }
    this.sessionContext = sessionContext;
  }

  /**
   * The session's caller, which changes when its user logs in.
   */
  @Override
  public CallerController getCallerController() {
    return sessionContext.getCallerController();
  }
}
