/*
 * Exercises web desktop login and logout in two ways. The first test drives SessionController
 * directly with proxy HTTP objects (Browser) and builds WebTree views for two sessions. The second
 * starts the packaged web application on an embedded Tomcat and uses it over HTTP (Page). Both
 * register a WebDesktopAuthenticator on the shared web desktop and remove it in finally. Both also
 * clean up the user they may create.
 */
package com.renretec.linkserver.web;

import com.renretec.linkserver.plugin.context.trackers.Tracker;
import com.renretec.linkserver.plugin.context.trackers.TrackerContext;
import com.renretec.linkserver.plugin.context.trackers.TrackerManager;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserManager;
import com.renretec.web.SessionContext;
import com.renretec.web.WebDesktop;
import com.renretec.web.controller.SessionController;
import com.renretec.web.integration.WebDesktopListener;
import com.renretec.web.model.TreeNode;
import com.renretec.web.model.WebTree;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.IOUtils;

/**
 * Logs web desktop sessions in and out the way the web desktop application does: its listener
 * starts a desktop session per HTTP session, the login page and the logout page call
 * SessionController, and the desktop page shows the system tree of TreeProducer.
 */
public class TestWebDesktopLogin extends ServerTestCase {

  /**
   * The user that both tests create; each removes it in finally.
   */
  private static final String USERNAME = "wdtest";

  public TestWebDesktopLogin() {
    super(SetupType.NORMAL);
  }

  public void testLoginTreeAndLogout() throws Exception {
    // Removed in finally, because the web desktop is shared by every test in the JVM.
    WebDesktopAuthenticator authenticator = new WebDesktopAuthenticator();
    WebDesktop.getWebDesktop().addSessionListener(authenticator);
    try {
      Browser first = new Browser();

      first.login("admin", "wrong");
      // A failed login sends no redirect and marks the session as failed.
      assertNull(first.redirect);
      assertTrue(first.session().isLoginFailed());
      assertFalse(first.session().isAuthenticated());

      first.login("admin", "admin");
      assertEquals(SessionController.DESKTOP_JSF, first.redirect);

      WebTree tree = new WebTree(new TreeProducer(first.session(), true, false, false, false, null, null));
      // Two top-level nodes and one user node, found by their user objects, which are context
      // paths.
      TreeNode users = find(tree.getChildren(tree.getRoot()), "users");
      assertNotNull(users);
      assertNotNull(find(tree.getChildren(tree.getRoot()), "devices"));
      assertNotNull(find(tree.getChildren(users), "users.admin"));

      // Another session's logout leaves this session's tree listening to changes
      Browser second = new Browser();
      second.login("admin", "admin");
      WebTree secondTree = new WebTree(new TreeProducer(second.session(), true, false, false, false, null, null));
      // Expanding "users" in the second tree gives that session its own listener on the users
      // context before it logs out.
      secondTree.getChildren(find(secondTree.getChildren(secondTree.getRoot()), "users"));
      // Logout invalidates the HTTP session; the proxy then runs the listener's sessionDestroyed.
      assertTrue(SessionController.logout(second.request, second.response));
      assertTrue(second.invalidated);

      UserManager.create(USERNAME, "password");
      try {
        long deadline = System.currentTimeMillis() + 10000;
        // The new user reaches the first tree through its change listener, not through polling by
        // the test, so it may take a while; the wait gives up after ten seconds.
        while (find(tree.getChildren(users), "users." + USERNAME) == null && System.currentTimeMillis() < deadline) {
          Thread.sleep(100);
        }
        assertNotNull(find(tree.getChildren(users), "users." + USERNAME));
      } finally {
        UserManager.remove(USERNAME);
      }

      assertTrue(SessionController.logout(first.request, first.response));
      // After logout, neither the session nor its caller is logged in.
      assertFalse(first.session().isAuthenticated());
      assertFalse(first.session().getCallerController().isLoggedIn());
    } finally {
      WebDesktop.getWebDesktop().removeSessionListener(authenticator);
    }
  }

  /**
   * The web desktop application on an embedded Tomcat, used as a browser does: the login page
   * links to registration, whose form the desktop shows and the JSF page action.jsf performs; an
   * empty name shows the registration error and creates nobody, a good one creates the user, logs
   * it in and navigates to "index". An admin's desktop shows the trackers, whose listener leaves at
   * logout.
   */
  public void testRegistrationAndTrackersPages() throws Exception {
    WebDesktopAuthenticator authenticator = new WebDesktopAuthenticator();
    WebDesktop.getWebDesktop().addSessionListener(authenticator);
    // The expression 40 + 2 must show as 42 on the admin's desktop page.
    TrackerContext tracker = TrackerManager.create("admin", new Tracker("wdTracker", "Web Tracker", "40 + 2"));
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(Files.createTempDirectory("wd-tomcat").toString());
    // Port 0 lets the system choose a free port; the real port is read from the connector.
    tomcat.setPort(0);
    // The war comes from the home template under the working directory, not from the server's
    // temporary home copy.
    tomcat.addWebapp("/wd", new File("home/admin/web-desktop.war").getAbsolutePath());
    tomcat.start();
    try {
      Page page = new Page("http://localhost:" + tomcat.getConnector().getLocalPort() + "/wd/");
      assertTrue(page.open("index.jsp", null).contains("href=\"autoregister.jsf\""));
      page.open("autoregister.jsf", null);
      assertTrue(page.location.endsWith("desktop.jsf"));
      assertTrue(page.open("desktop.jsf", null).contains("action=\"action.jsf\""));

      // The user count before the bad registration, to show that it creates no one.
      int users = getServerContext("users").getChildren(getCaller()).size();
      page.open("action.jsf", "name=&password=abcd&action=0");
      assertTrue(page.open("desktop.jsf", null).contains("id=\"error\""));
      assertEquals(users, getServerContext("users").getChildren(getCaller()).size());

      // A valid registration redirects to index.jsf, and the user exists on the server at once.
      page.open("action.jsf", "name=" + USERNAME + "&password=abcd&action=0");
      assertTrue(page.location.endsWith("index.jsf"));
      assertNotNull(getServerContext("users." + USERNAME));
      page.open("index.jsf", null);
      // Follows the redirect of index.jsf and expects the page to greet the new user.
      assertTrue(page.open(page.location, null).contains("<b id=\"user\">" + USERNAME + "</b>"));

      // A new Page has its own cookie jar, so the admin gets a separate session.
      Page admin = new Page(page.base);
      int listeners = tracker.getParent().getEventData("track").getListeners().size();
      admin.open("index.jsp", "username=admin&password=admin&browser=Firefox&version=115.0&clientWidth=1280");
      assertTrue(admin.open("desktop.jsf", null).contains("<td>Web Tracker</td><td>42</td>"));
      assertEquals(listeners + 1, tracker.getParent().getEventData("track").getListeners().size());
      // An empty form still makes a POST; null would make a GET. After logout the tracker's
      // listener count returns to what it was.
      admin.open("logout.jsf", "");
      assertEquals(listeners, tracker.getParent().getEventData("track").getListeners().size());
    } finally {
      // Tomcat is stopped before the tracker and user are removed. The user is removed only if the
      // test got far enough to create it.
      tomcat.stop();
      tomcat.destroy();
      tracker.getParent().removeChild(tracker.getName());
      if (getServerContext("users." + USERNAME) != null) {
        UserManager.remove(USERNAME);
      }
      WebDesktop.getWebDesktop().removeSessionListener(authenticator);
    }
  }

  /**
   * One browser session of the web application: the body of each page opened, the address it
   * redirects to and its cookies.
   */
  private static class Page {
    /**
     * The application root; every path is resolved against it.
     */
    private final String base;
    private final CookieManager cookies = new CookieManager();
    /**
     * The Location header of the last response, null when there was no redirect.
     */
    private String location;

    Page(String base) {
      this.base = base;
    }

    String open(String path, String form) throws Exception {
      URL url = new URL(new URL(base), path);
      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      // Redirects are not followed, so the test sees the Location and decides itself whether to
      // open it.
      con.setInstanceFollowRedirects(false);
      // The cookies stored for this URL are joined into one Cookie header; with none stored, the
      // header is empty.
      con.setRequestProperty("Cookie", String.join("; ", cookies.get(url.toURI(), new HashMap<String, List<String>>()).get("Cookie")));
      if (form != null) {
        // setDoOutput makes HttpURLConnection send a POST with the form as its body.
        con.setDoOutput(true);
        con.getOutputStream().write(form.getBytes("UTF-8"));
      }
      // Reading the header fields sends the request; any Set-Cookie headers are stored for later
      // requests.
      cookies.put(url.toURI(), con.getHeaderFields());
      location = con.getHeaderField("Location");
      // For an error status, getInputStream throws an IOException, which fails the test.
      return IOUtils.toString(con.getInputStream(), "UTF-8");
    }
  }

  /**
   * Returns the first node whose user object equals the given string, or null if there is none.
   */
  private static TreeNode find(List<TreeNode> nodes, String userObject) {
    for (TreeNode node : nodes) {
      if (userObject.equals(node.getUserObject())) {
        return node;
      }
    }
    return null;
  }

  /**
   * One browser: an HTTP session, started by the application's listener, and the last request and
   * response of the login or logout page.
   */
  private static class Browser {
    /**
     * Backs the proxy session; session() reads the SessionContext from it under SESSION_ATTRIBUTE.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private HttpSession httpSession;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private String redirect;
    private boolean invalidated;

    Browser() {
      // Only these four methods are answered, and every other method returns null. A method with a
      // primitive return type would therefore throw a NullPointerException when unboxing.
      httpSession = proxy(HttpSession.class, (name, args) -> {
        switch (name) {
          case "getAttribute":
            return attributes.get(args[0]);
          case "setAttribute":
            return attributes.put((String) args[0], args[1]);
          case "getId":
            // The identity hash of this browser's map gives an id that stays the same for this
            // browser.
            return Integer.toHexString(System.identityHashCode(attributes));
          case "invalidate":
            invalidated = true;
            // Acts like a container: invalidating the session tells the application's listener
            // that the session has ended.
            new WebDesktopListener().sessionDestroyed(new HttpSessionEvent(httpSession));
            return null;
          default:
            return null;
        }
      });
      // The application's listener sets up the desktop session, as a container would when an HTTP
      // session is created.
      new WebDesktopListener().sessionCreated(new HttpSessionEvent(httpSession));
    }

    SessionContext session() {
      return (SessionContext) attributes.get(SessionContext.SESSION_ATTRIBUTE);
    }

    void login(String username, String password) throws Exception {
      Map<String, String> parameters = new HashMap<String, String>();
      parameters.put(SessionController.USERNAME, username);
      parameters.put(SessionController.PASSWORD, password);
      // The request answers getParameter from the form map and getSession with this browser's
      // session; every other method returns null.
      request = proxy(HttpServletRequest.class, (name, args) -> name.equals("getParameter") ? parameters.get(args[0]) : name.equals("getSession") ? httpSession : null);
      // Cleared first, so a login that sends no redirect leaves null.
      redirect = null;
      response = proxy(HttpServletResponse.class, (name, args) -> {
        if (name.equals("sendRedirect")) {
          redirect = (String) args[0];
        }
        // A boxed false, because isCommitted returns a primitive boolean and null would fail to
        // unbox.
        return name.equals("isCommitted") ? Boolean.FALSE : null;
      });
      SessionController.login(request, response);
    }
  }

  private interface Call {
    Object answer(String name, Object[] args) throws Exception;
  }

  /**
   * A JDK dynamic proxy for the interface that passes each call's method name and arguments to
   * call.
   */
  private static <T> T proxy(Class<T> type, Call call) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> call.answer(method.getName(), args)));
  }
}
