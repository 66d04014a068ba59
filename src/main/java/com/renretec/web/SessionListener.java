/*
 * Callback interface the WebDesktop calls over its own listener list whenever a desktop session is
 * created, asks to authenticate or logs out; each call gets a fresh event naming the session.
 */
package com.renretec.web;

/**
 * Told of the life of web desktop sessions. Authentication is left to the listeners: a session
 * asking to log in or out asks them, and they set it authenticated or not.
 */
public interface SessionListener {

  /**
   * Called by WebDesktop.createSession after the session is stored in its HTTP session and added
   * to the desktop's list.
   */
  void sessionCreated(SessionEvent event);

  /**
   * The session's user name and password are set; a listener that accepts them calls
   * setAuthenticated(true) on the session.
   */
  void authenticationRequested(SessionEvent event);

  /**
   * The session's user logs out; a listener calls setAuthenticated(false) on the session.
   */
  void userLogout(SessionEvent event);
}
