/*
 * Static handlers that servlet code calls to act on the session found in the request. They copy
 * client details sent as request parameters into the session's user agent info, log users in and
 * out, and run self-registration when the server config allows it. Each handler looks up the
 * SessionContext and changes it. It ends with a redirect to the desktop page through
 * redirectToPage when the session is authenticated or a registration UI was produced.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.AbstractCallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.AutoregisterUIProducer;
import com.renretec.web.SessionContext;
import com.renretec.web.integration.UserAgentInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Controller for session operations. It contains methods which
 * implement specific operations like login, logout, autoregistration and
 * also browser client detection.
 */
public abstract class SessionController {

  /**
   * Redirect target used after a successful login or autoregistration.
   */
  public static final String DESKTOP_JSF = "desktop.jsf";

  public static final String USERNAME = "username";
  public static final String PASSWORD = "password";

  /**
   * Read browser client information from the request into the session
   * @param request - HttpRequest object that accompanied view request
   * @param response - HttpResponse object
   */
  public static void checkBrowser(HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {

    SessionContext sessionContext = SessionContext.getSessionContext(request);
    if (sessionContext == null) {
      throw new IllegalStateException("SessionContext not found in HttpSession");
    }

    // Parameters are copied first so the user agent checks below see the values sent with this
    // request.
    setupVersions(request, sessionContext);

    UserAgentInfo agent = sessionContext.getUserAgentInfo();

    boolean ie = "Explorer".equals(agent.getBrowser())
        && agent.getBrowserVersion() >= 6f;
    boolean ff = "Firefox".equals(agent.getBrowser())
        && agent.getBrowserVersion() >= 1.7f;
    boolean gc = "Chrome".equals(agent.getBrowser())
        && agent.getBrowserVersion() >= 2.0f;
  }

  private static void setupVersions(HttpServletRequest request,
      SessionContext sessionContext) {
    String operatingSystem = request.getParameter("OS");
    String browser = request.getParameter("browser");
    String versionString = request.getParameter("version");
    String clientWidth = request.getParameter("clientWidth");
    String clientHeight = request.getParameter("clientHeight");

    // Stays null when the version parameter is missing or not a number, e.g. "abc";
    // Float.parseFloat throws in both cases and the exception is swallowed, so the stored version
    // is left unchanged.
    Float version = null;
    try {
      version = Float.parseFloat(versionString);
    } catch (Exception e) {
      // ignore
    }

    // Only parameters present in the request overwrite values; absent ones keep whatever the
    // session already holds.
    if (operatingSystem != null) {
      sessionContext.getUserAgentInfo().setOperatingSystem(operatingSystem);
    }

    if (browser != null) {
      sessionContext.getUserAgentInfo().setBrowser(browser);
    }

    if (version != null) {
      sessionContext.getUserAgentInfo().setBrowserVersion(version);
    }

    if (clientWidth != null) {
      // A non-numeric width or height makes Integer.parseInt throw NumberFormatException, which
      // propagates out of checkBrowser.
      sessionContext.getUserAgentInfo().setClientWidth(
          Integer.parseInt(clientWidth));
    }

    if (clientHeight != null) {
      sessionContext.getUserAgentInfo().setClientHeight(
          Integer.parseInt(clientHeight));
    }

  }

  /**
   * Automatically register and login user
   * @param request - HttpRequest
   * @param response - HttpResponse
   * @throws IOException
   * @throws ServletException
   * @throws ContextException
   * @throws IllegalArgumentException
   */
  public static void autoregister(HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException,
      ContextException, IllegalArgumentException {

    SessionContext sessionContext = SessionContext.getSessionContext(request);

    // The session environment is set up before the branch, so both the login fallback and the
    // autoregister path see it.
    sessionContext
        .setupSessionEnv((AbstractCallerController) Server.getCallerController());

    if (!isAutoregisterEnabled()) {
      login(request, response);
      return;
    }

    // The UI produced for registration is stored as the session's main renderable before
    // redirecting to the desktop page.
    sessionContext.setMainRenderable(new AutoregisterUIProducer(sessionContext)
        .execute());
    redirectToPage(response, DESKTOP_JSF);
  }

  public static void redirectToPage(HttpServletResponse response, String page)
      throws IOException {
    // Servlet containers reject sendRedirect on a committed response with IllegalStateException,
    // so that case is logged instead.
    if (!response.isCommitted()) {
      response.sendRedirect(page);
    } else {
      Log.WEB.error("Can not redirect to page: " + page);
    }
  }

  /**
   * Method used to perform login operation. Login and password are
   * extracted from HTTP form. If login fails, no redirect is performed.
   * @param request - HttpRequest object 
   * @param response - HttpResponse object used for perform redirect after successful login.
   * @throws IOException
   * @throws ServletException
   */
  public static void login(HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {

    String username = request.getParameter(USERNAME);
    String password = request.getParameter(PASSWORD);

    SessionContext sessionContext = SessionContext.getSessionContext(request);
    // Cleared first so a failure from an earlier attempt does not linger.
    sessionContext.setLoginFailed(false);

    if (sessionContext.isAuthenticated()) {
      redirectToPage(response, DESKTOP_JSF);
      return;
    }

    // Credentials are null when the form fields are absent; they are passed to
    // SessionContext.login unchanged.
    sessionContext.login(username, password);

    // On failure no redirect happens and the caller keeps control of the response.
    if (sessionContext.isLoginFailed()) {
      return;
    }

    // If login neither failed nor authenticated the session, the method returns without
    // redirecting.
    if (sessionContext.isAuthenticated()) {
      redirectToPage(response, DESKTOP_JSF);
    }
  }

  /**
   * Perform logout for current user.
   * @param request - HttpRequest object that is used for locating SessionContext
   * @param response - HttpResponse object
   * @return true if no user remains authenticated
   * @throws IOException
   * @throws ServletException
   */
  public static boolean logout(HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {
    SessionContext sessionContext = SessionContext.getSessionContext(request);

    if (sessionContext != null) {
      sessionContext.logout();

      // The HTTP session is invalidated only when logout actually left it unauthenticated.
      if (!sessionContext.isAuthenticated()) {
        sessionContext.getHttpSession().invalidate();
      }
    }

    // Also true when no SessionContext was found, since then nobody is logged in through this
    // request.
    return sessionContext == null || !sessionContext.isAuthenticated();
  }

  public static boolean isAutoregisterEnabled() {
    // Read from the server config on each call rather than cached.
    return Server.getConfig().isUsersSelfRegistration();
  }

}
