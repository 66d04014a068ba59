package com.renretec.linkserver.web;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.CheckedCallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.web.Res;
import com.renretec.web.SessionContext;
import com.renretec.web.SessionEvent;
import com.renretec.web.SessionListener;

/**
 * Logs web desktop sessions in and out of the server: a session's user name and password are
 * checked by the root context's "login" function, called by a caller of its own that then acts as
 * the session in the context tree; logging out calls "logout" with that caller.
 */
public class WebDesktopAuthenticator implements SessionListener {

  /**
   * Attribute of the HTTP session holding the address of the browser, shown as the caller's address.
   */
  public static final String REMOTE_ADDRESS_ATTRIBUTE = "remoteAddress";

  @Override
  public void sessionCreated(SessionEvent event) {
  }

  @Override
  public void authenticationRequested(SessionEvent event) {
    SessionContext sessionContext = event.getSource();

    Object address = sessionContext.getHttpSession().getAttribute(REMOTE_ADDRESS_ATTRIBUTE);
    WebCallerController caller = new WebCallerController(address != null ? address.toString() : null);

    String username = sessionContext.getUsername() != null ? sessionContext.getUsername() : "";
    String password = sessionContext.getPassword() != null ? sessionContext.getPassword() : "";

    try {
      Server.getContextManager().getRoot().callFunction("login", caller, username, password);
    } catch (ContextException ex) {
      Log.WEB.info("Web desktop login of user '" + username + "' failed: " + ex.getMessage());
      return;
    }

    sessionContext.setupSessionEnv(caller);
    sessionContext.setAuthenticated(true);
  }

  @Override
  public void userLogout(SessionEvent event) {
    SessionContext sessionContext = event.getSource();
    CallerController caller = sessionContext.getCallerController();

    if (caller instanceof WebCallerController && caller.isLoggedIn()) {
      Context root = Server.getContextManager() != null ? Server.getContextManager().getRoot() : null;
      if (root != null) {
        try {
          root.callFunction("logout", caller);
        } catch (ContextException ex) {
          Log.WEB.warn("Web desktop logout of user '" + caller.getUsername() + "' failed: " + ex.getMessage(), ex);
          caller.logout();
        }
      }
    }

    sessionContext.setAuthenticated(false);
  }

  /**
   * Caller of a web desktop session.
   */
  private static class WebCallerController extends CheckedCallerController<ServerCallerData> {
    WebCallerController(String address) {
      super(new ServerCallerData());
      setType(Res.get().getString("wdCallerType"));
      setAddress(address);
    }
  }
}
