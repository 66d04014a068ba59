/*
 * Carries the session in which a user started an action to that action's actionPerformed.
 */
package com.renretec.web.model;

import com.renretec.web.SessionContext;

/**
 * A user of a web desktop session started an action.
 */
public class WebActionEvent {

  /**
   * Set once at construction; MainRenderableBean passes the session that the request belongs to.
   */
  private final SessionContext sessionContext;

  public WebActionEvent(SessionContext sessionContext) {
    this.sessionContext = sessionContext;
  }

  /**
   * The session the action was started in.
   */
  public SessionContext getSessionContext() {
    return sessionContext;
  }
}
