/*
 * Implements the desktop's session-listener callbacks on top of the server's root context. An
 * authentication request builds a new caller for each attempt and calls login. Only on success
 * does it bind the caller to the session, mark the session authenticated and register a trackers
 * listener; a failed login changes nothing on the session. The listener instance is kept in an
 * HTTP session attribute so that userLogout can remove exactly that instance. Logout removes the
 * listener, calls logout for a logged-in web caller, and always clears authentication.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.CheckedCallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.web.Res;
import com.renretec.web.SessionContext;
import com.renretec.web.SessionEvent;
import com.renretec.web.SessionListener;

/**
 * Logs web desktop sessions in and out of the server: a session's user name and password are
 * checked by the root context's "login" function, called by a caller of its own that then acts as
 * the session in the context tree; logging out calls "logout" with that caller. From login to logout
 * a RecreateTrackersListener keeps the session frame's trackers table filled.
 */
public class WebDesktopAuthenticator implements SessionListener {

  /**
   * Attribute of the HTTP session holding the address of the browser, shown as the caller's address.
   */
  public static final String REMOTE_ADDRESS_ATTRIBUTE = "remoteAddress";

  /**
   * Attribute of the HTTP session holding the listener that refills the session's trackers table.
   */
  private static final String TRACKERS_LISTENER_ATTRIBUTE = "trackersListener";

  /**
   * Built from the wildcard "*", so one mask covers the trackers context path of every user.
   */
  private static final String TRACKERS_MASK = ContextUtils.trackersContextPath("*");

  @Override
  public void sessionCreated(SessionEvent event) {
  }

  @Override
  public void authenticationRequested(SessionEvent event) {
    SessionContext sessionContext = event.getSource();

    Object address = sessionContext.getHttpSession().getAttribute(REMOTE_ADDRESS_ATTRIBUTE);
    // A missing address attribute leaves the caller's address null.
    WebCallerController caller = new WebCallerController(address != null ? address.toString() : null);

    // Null credentials become empty strings, so login always receives two string arguments.
    String username = sessionContext.getUsername() != null ? sessionContext.getUsername() : "";
    String password = sessionContext.getPassword() != null ? sessionContext.getPassword() : "";

    try {
      Server.getContextManager().getRoot().callFunction("login", caller, username, password);
    } catch (ContextException ex) {
      // Returning without setting authenticated leaves it false, which SessionContext.login turns
      // into loginFailed.
      Log.WEB.info("Web desktop login of user '" + username + "' failed: " + ex.getMessage());
      return;
    }

    // The caller is bound before setAuthenticated creates the frame, so anything that reads the
    // session's caller after authentication sees the logged-in one.
    sessionContext.setupSessionEnv(caller);
    sessionContext.setAuthenticated(true);

    RecreateTrackersListener trackersListener = new RecreateTrackersListener(sessionContext);
    sessionContext.getHttpSession().setAttribute(TRACKERS_LISTENER_ATTRIBUTE, trackersListener);
    // The listener is not weak, so the context manager also registers it on trackers contexts
    // created later. SessionContext records it so that it is removed when the session stops.
    sessionContext.addMaskListener(TRACKERS_MASK, "track", trackersListener, false);
    try {
      // Fills the table once right away instead of waiting for the first "track" event; if this
      // fails, the failure is logged and the login still stands.
      trackersListener.handle(null);
    } catch (EventHandlingException ex) {
      Log.WEB.warn("Web desktop trackers of user '" + username + "' could not be read: " + ex.getMessage(), ex);
    }
  }

  @Override
  public void userLogout(SessionEvent event) {
    SessionContext sessionContext = event.getSource();
    CallerController caller = sessionContext.getCallerController();

    Object trackersListener = sessionContext.getHttpSession().getAttribute(TRACKERS_LISTENER_ATTRIBUTE);
    if (trackersListener != null) {
      // The cast holds because only a RecreateTrackersListener is ever stored under this
      // attribute, and addMaskListener accepts it as a ContextEventListener.
      sessionContext.removeMaskListener(TRACKERS_MASK, "track", (ContextEventListener) trackersListener);
    }

    // Only a caller created by this class that is still logged in gets a server-side logout; a
    // session that never logged in skips the call.
    if (caller instanceof WebCallerController && caller.isLoggedIn()) {
      // If the context manager or its root is already gone, the server-side logout is skipped.
      Context root = Server.getContextManager() != null ? Server.getContextManager().getRoot() : null;
      if (root != null) {
        try {
          root.callFunction("logout", caller);
        } catch (ContextException ex) {
          Log.WEB.warn("Web desktop logout of user '" + caller.getUsername() + "' failed: " + ex.getMessage(), ex);
          // Logs the caller out locally, so it does not stay logged in after the server call
          // failed.
          caller.logout();
        }
      }
    }

    // Runs in every case and drops the session's frame.
    sessionContext.setAuthenticated(false);
  }

  /**
   * Caller of a web desktop session.
   */
  private static class WebCallerController extends CheckedCallerController<ServerCallerData> {
    WebCallerController(String address) {
      // The address may be null; the caller's type text comes from the desktop's resource bundle.
      super(new ServerCallerData());
      setType(Res.get().getString("wdCallerType"));
      setAddress(address);
    }
  }
}
