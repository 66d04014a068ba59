/*
 * Keeps the single web desktop of the server. It holds the live desktop sessions and the session
 * listeners. Sessions enter through createSession, which runs when an HTTP session starts. They
 * leave through destroySession, which runs when it ends, or all at once through stopSessions. The
 * package-private fire methods pass the session's life events to every listener.
 */
package com.renretec.web;

import com.renretec.aggregate.common.Log;
import com.renretec.web.resource.ResourceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSession;

/**
 * The web desktop application: its sessions, the listeners told of them and the resource manager
 * serving its files. There is one per server.
 */
public class WebDesktop {

  /**
   * Made once when the class loads; the constructor is private, so getWebDesktop is the only way
   * to reach it.
   */
  private static final WebDesktop WEB_DESKTOP = new WebDesktop();

  /**
   * Copy-on-write lists let listeners and sessions be added or removed while another thread loops
   * over them, because each loop walks a snapshot.
   */
  private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<SessionListener>();
  private final List<SessionContext> sessions = new CopyOnWriteArrayList<SessionContext>();

  private WebDesktop() {
  }

  public static WebDesktop getWebDesktop() {
    return WEB_DESKTOP;
  }

  /**
   * Starts a desktop session in the HTTP session (where SessionContext.getSessionContext finds it)
   * and tells the listeners.
   */
  public SessionContext createSession(HttpSession httpSession) {
    SessionContext session = new SessionContext(this, httpSession);
    // Storing the session as an HTTP session attribute is what later lets a request find its
    // desktop session.
    httpSession.setAttribute(SessionContext.SESSION_ATTRIBUTE, session);
    sessions.add(session);
    Log.WEB.debug("Web desktop session created: " + httpSession.getId());
    fireSessionCreated(session);
    return session;
  }

  /**
   * Ends the desktop session of an HTTP session that ends: a user still logged in is logged out
   * first; the session is stopped and forgotten.
   */
  public void destroySession(HttpSession httpSession) {
    for (SessionContext session : sessions) {
      // Sessions are matched by identity with the ending HTTP session, not by its id.
      if (session.getHttpSession() == httpSession) {
        // Removing inside the loop is allowed here: the copy-on-write iterator keeps walking the
        // snapshot taken when the loop began.
        sessions.remove(session);
        if (session.isAuthenticated()) {
          session.logout();
        }
        session.stop();
        Log.WEB.debug("Web desktop session destroyed: " + httpSession.getId());
      }
    }
  }

  /**
   * Stops every session; they are forgotten.
   */
  public void stopSessions() {
    for (SessionContext session : sessions) {
      session.stop();
    }
    // Cleared after the loop, so each session is stopped before the desktop forgets it.
    sessions.clear();
  }

  public void addSessionListener(SessionListener listener) {
    sessionListeners.add(listener);
  }

  public void removeSessionListener(SessionListener listener) {
    sessionListeners.remove(listener);
  }

  /**
   * A copy of the listeners, so they can be removed while it is walked.
   */
  public Collection<SessionListener> getSessionListeners() {
    return new ArrayList<SessionListener>(sessionListeners);
  }

  public ResourceManager getResourceManager() {
    // Fetched on every call rather than held in a field, so callers always get the current default
    // manager.
    return ResourceManager.getDefaultResourceManager();
  }

  /**
   * Every listener gets a new SessionEvent for the same session; a listener added or removed
   * during the loop does not change this round.
   */
  void fireSessionCreated(SessionContext session) {
    for (SessionListener listener : sessionListeners) {
      listener.sessionCreated(new SessionEvent(session));
    }
  }

  /**
   * Listeners decide the outcome: any of them may call setAuthenticated(true) on the session while
   * this loop runs.
   */
  void fireAuthenticationRequested(SessionContext session) {
    for (SessionListener listener : sessionListeners) {
      listener.authenticationRequested(new SessionEvent(session));
    }
  }

  void fireUserLogout(SessionContext session) {
    for (SessionListener listener : sessionListeners) {
      listener.userLogout(new SessionEvent(session));
    }
  }
}
