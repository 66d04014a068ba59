/*
 * Holds per-session state and mediates between the web desktop, its listeners and the server's
 * context tree. Login and logout are delegated to the WebDesktop's listeners, which set the caller
 * and the authenticated state back here; setAuthenticated creates or drops the frame model
 * accordingly. Rendering is counted: startRenderingSession and commitRenderingSession must be
 * paired, render requests made while a session is open are deferred, and the last commit issues
 * one render. Context listeners added through addMaskListener are recorded so that stop can remove
 * them. One private lock guards the counters, the filter, the listener list and any task passed to
 * lockAndExecute.
 */
package com.renretec.web;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.AbstractCallerController;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.linkserver.Server;
import com.renretec.web.controller.FrameModel;
import com.renretec.web.controller.RenderingLoadFilter;
import com.renretec.web.controller.SessionInitializerBean;
import com.renretec.web.integration.UserAgentInfo;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * State of one web desktop session: the caller it acts as, its login state, the browser it runs
 * in, what it shows, and the context event listeners registered for it. Rendering requests are
 * gathered while a rendering session is open and throttled by a RenderingLoadFilter.
 */
public class SessionContext {

  /**
   * Attribute of the HTTP session holding its desktop session.
   */
  public static final String SESSION_ATTRIBUTE = "sessionContext";

  private final WebDesktop webDesktop;
  private final HttpSession httpSession;
  private final UserAgentInfo userAgentInfo = new UserAgentInfo();
  /**
   * Guards openRenderingSessions, renderPending, renderingLoadFilter and maskListeners.
   * lockAndExecute takes it too, so tasks run there never interleave with those updates.
   */
  private final Object lock = new Object();
  /**
   * Every listener added through addMaskListener and not yet removed, so stop can unregister the
   * rest.
   */
  private final List<MaskListener> maskListeners = new LinkedList<MaskListener>();

  private AbstractCallerController callerController;
  private String username;
  private String password;
  private boolean authenticated;
  private boolean loginFailed;
  private String registrationError;
  private String autoregister;
  private Object mainRenderable;
  private FrameModel frameModel;
  private SessionInitializerBean sessionInitializerBean;

  private RenderingLoadFilter renderingLoadFilter;
  /**
   * Nesting depth of open rendering sessions; never drops below 0.
   */
  private int openRenderingSessions;
  /**
   * Set when render is called while a rendering session is open, and cleared by the commit that
   * renders.
   */
  private boolean renderPending;

  SessionContext(WebDesktop webDesktop, HttpSession httpSession) {
    if (webDesktop == null || httpSession == null) {
      throw new NullPointerException();
    }
    this.webDesktop = webDesktop;
    this.httpSession = httpSession;
  }

  /**
   * The desktop session of the request's HTTP session, or null when there is none.
   */
  public static SessionContext getSessionContext(HttpServletRequest request) {
    // getSession(false) never creates an HTTP session, so asking does not start one.
    HttpSession session = request.getSession(false);
    return session != null ? (SessionContext) session.getAttribute(SESSION_ATTRIBUTE) : null;
  }

  public WebDesktop getWebDesktop() {
    return webDesktop;
  }

  public HttpSession getHttpSession() {
    return httpSession;
  }

  public UserAgentInfo getUserAgentInfo() {
    return userAgentInfo;
  }

  /**
   * Sets the caller the session acts as in the context tree.
   */
  public void setupSessionEnv(AbstractCallerController callerController) {
    // Called by the authenticating listener after a successful login; until then the caller is
    // null.
    this.callerController = callerController;
  }

  public CallerController getCallerController() {
    return callerController;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void login(String username, String password) {
    setUsername(username);
    setPassword(password);
    login();
  }

  /**
   * Asks the desktop's session listeners to authenticate the user name and password set; the login
   * failed when none of them did.
   */
  public void login() {
    Log.WEB.debug("Web desktop login requested for user '" + username + "'");
    webDesktop.fireAuthenticationRequested(this);
    // Read right after the listeners were fired: if none of them set authenticated to true, the
    // login counts as failed.
    loginFailed = !authenticated;
  }

  /**
   * Tells the desktop's session listeners that the user logs out.
   */
  public void logout() {
    Log.WEB.debug("Web desktop logout of user '" + username + "'");
    webDesktop.fireUserLogout(this);
  }

  public boolean isAuthenticated() {
    return authenticated;
  }

  /**
   * An authenticated session gets the desktop frame; it loses it when no longer authenticated.
   */
  public void setAuthenticated(boolean authenticated) {
    this.authenticated = authenticated;
    // A repeated true keeps the existing frame rather than replacing it.
    if (authenticated) {
      if (frameModel == null) {
        frameModel = new FrameModel();
      }
    } else {
      frameModel = null;
    }
  }

  public boolean isLoginFailed() {
    return loginFailed;
  }

  public void setLoginFailed(boolean loginFailed) {
    this.loginFailed = loginFailed;
  }

  public String getRegistrationError() {
    return registrationError;
  }

  public void setRegistrationError(String registrationError) {
    this.registrationError = registrationError;
  }

  /**
   * "true" while the session shows the self-registration form.
   */
  public String getAutoregister() {
    return autoregister;
  }

  public void setAutoregister(String autoregister) {
    this.autoregister = autoregister;
  }

  /**
   * What the desktop shows in its main area, or null for the default.
   */
  public Object getMainRenderable() {
    return mainRenderable;
  }

  public void setMainRenderable(Object mainRenderable) {
    this.mainRenderable = mainRenderable;
  }

  /**
   * The desktop frame, or null when the session is not authenticated.
   */
  public FrameModel getFrameModel() {
    return frameModel;
  }

  /**
   * The page bean that renders the session in the browser, or null before the page registered it.
   */
  public SessionInitializerBean getSessionInitializerBean() {
    return sessionInitializerBean;
  }

  public void setSessionInitializerBean(SessionInitializerBean sessionInitializerBean) {
    this.sessionInitializerBean = sessionInitializerBean;
  }

  /**
   * Runs the task holding the session's lock, so that it does not interleave with other changes
   * of the session's models.
   */
  public void lockAndExecute(Runnable task) {
    synchronized (lock) {
      task.run();
    }
  }

  /**
   * Opens a rendering session: render requests made until every open rendering session is
   * committed are gathered into one.
   */
  public void startRenderingSession(String name) {
    synchronized (lock) {
      // Example: start A, start B, render, commit B, commit A. The render is deferred, commit B
      // leaves the count at 1, and commit A drops it to 0 and renders once.
      openRenderingSessions++;
    }
    Log.WEB.debug("Rendering session started: " + name);
  }

  /**
   * Closes a rendering session; when it was the last open one, a gathered render request is made.
   */
  public void commitRenderingSession() {
    boolean renderNow;
    synchronized (lock) {
      // An unmatched commit leaves the count at 0 instead of going negative.
      if (openRenderingSessions > 0) {
        openRenderingSessions--;
      }
      renderNow = openRenderingSessions == 0 && renderPending;
      if (renderNow) {
        // Clearing the flag inside the lock means only the commit that reaches 0 with a pending
        // request renders.
        renderPending = false;
      }
    }
    if (renderNow) {
      // Rendering happens after the lock is released, so the filter's work never runs under the
      // session lock.
      doRender();
    }
  }

  /**
   * Asks for the session to be rendered in the browser.
   */
  public void render() {
    synchronized (lock) {
      // No render while a rendering session is open; the last commit makes it up.
      if (openRenderingSessions > 0) {
        renderPending = true;
        return;
      }
    }
    doRender();
  }

  private void doRender() {
    RenderingLoadFilter filter;
    synchronized (lock) {
      if (renderingLoadFilter == null) {
        // Created on the first render and shared by later ones until stop.
        renderingLoadFilter = new RenderingLoadFilter(this);
      }
      filter = renderingLoadFilter;
    }
    // Called outside the lock, as in commitRenderingSession.
    filter.render();
  }

  /**
   * Adds the listener to an event of the contexts matching the mask. A weak listener is held
   * weakly by the contexts that match now; otherwise the context manager also adds it to matching
   * contexts added later. Listeners still registered are removed when the session stops.
   */
  public void addMaskListener(String mask, String event, ContextEventListener listener, boolean weak) {
    ContextManager cm = Server.getContextManager();
    if (weak) {
      // The mask is expanded as the session's caller sees it, and only contexts that match at this
      // moment get the listener.
      for (Context con : ContextUtils.expandMaskToContexts(mask, cm, callerController)) {
        con.addEventListener(event, listener, true);
      }
    } else {
      cm.addMaskEventListener(mask, event, listener);
    }
    synchronized (lock) {
      // Recorded in both cases, so stop can clean up.
      maskListeners.add(new MaskListener(mask, event, listener));
    }
  }

  public void removeMaskListener(String mask, String event, ContextEventListener listener) {
    Server.getContextManager().removeMaskEventListener(mask, event, listener);
    synchronized (lock) {
      // Removal matches a record with equal mask and event strings and the same listener instance.
      maskListeners.remove(new MaskListener(mask, event, listener));
    }
  }

  /**
   * Ends the session: rendering stops and its context event listeners are removed.
   */
  void stop() {
    List<MaskListener> registered;
    RenderingLoadFilter filter;
    synchronized (lock) {
      // Snapshot and clear under the lock, then stop the filter and unregister outside it, so
      // listener removal never holds the session lock.
      registered = new LinkedList<MaskListener>(maskListeners);
      maskListeners.clear();
      filter = renderingLoadFilter;
      renderingLoadFilter = null;
    }
    if (filter != null) {
      filter.stop();
    }
    ContextManager cm = Server.getContextManager();
    // With no context manager left, the records are dropped without unregistering.
    if (cm != null) {
      for (MaskListener ml : registered) {
        cm.removeMaskEventListener(ml.mask, ml.event, ml.listener);
      }
    }
    // Only the frame is dropped; the authenticated flag keeps its value.
    frameModel = null;
  }

  /**
   * Record of one addMaskListener call; mask and event must be non-null because equals and
   * hashCode dereference them.
   */
  private static class MaskListener {
    private final String mask;
    private final String event;
    private final ContextEventListener listener;

    MaskListener(String mask, String event, ContextEventListener listener) {
      this.mask = mask;
      this.event = event;
      this.listener = listener;
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof MaskListener)) {
        return false;
      }
      MaskListener other = (MaskListener) obj;
      // The listener is compared by identity, so a distinct listener object never matches, even if
      // it is equal.
      return mask.equals(other.mask) && event.equals(other.event) && listener == other.listener;
    }

    @Override
    public int hashCode() {
      // Leaves out the listener; this still agrees with equals because equal records share mask
      // and event.
      return mask.hashCode() * 31 + event.hashCode();
    }
  }
}
