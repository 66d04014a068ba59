package com.renretec.linkserver.web;

import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserManager;
import com.renretec.web.SessionContext;
import com.renretec.web.WebDesktop;
import com.renretec.web.controller.SessionController;
import com.renretec.web.integration.WebDesktopListener;
import com.renretec.web.model.TreeNode;
import com.renretec.web.model.WebTree;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

/**
 * Logs web desktop sessions in and out the way the web desktop application does: its listener
 * starts a desktop session per HTTP session, the login page and the logout page call
 * SessionController, and the desktop page shows the system tree of TreeProducer.
 */
public class TestWebDesktopLogin extends ServerTestCase {

  private static final String USERNAME = "wdtest";

  public TestWebDesktopLogin() {
    super(SetupType.NORMAL);
  }

  public void testLoginTreeAndLogout() throws Exception {
    WebDesktopAuthenticator authenticator = new WebDesktopAuthenticator();
    WebDesktop.getWebDesktop().addSessionListener(authenticator);
    try {
      Browser first = new Browser();

      first.login("admin", "wrong");
      assertNull(first.redirect);
      assertTrue(first.session().isLoginFailed());
      assertFalse(first.session().isAuthenticated());

      first.login("admin", "admin");
      assertEquals(SessionController.DESKTOP_JSF, first.redirect);

      WebTree tree = new WebTree(new TreeProducer(first.session(), true, false, false, false, null, null));
      TreeNode users = find(tree.getChildren(tree.getRoot()), "users");
      assertNotNull(users);
      assertNotNull(find(tree.getChildren(tree.getRoot()), "devices"));
      assertNotNull(find(tree.getChildren(users), "users.admin"));

      // Another session's logout leaves this session's tree listening to changes
      Browser second = new Browser();
      second.login("admin", "admin");
      WebTree secondTree = new WebTree(new TreeProducer(second.session(), true, false, false, false, null, null));
      secondTree.getChildren(find(secondTree.getChildren(secondTree.getRoot()), "users"));
      assertTrue(SessionController.logout(second.request, second.response));
      assertTrue(second.invalidated);

      UserManager.create(USERNAME, "password");
      try {
        long deadline = System.currentTimeMillis() + 10000;
        while (find(tree.getChildren(users), "users." + USERNAME) == null && System.currentTimeMillis() < deadline) {
          Thread.sleep(100);
        }
        assertNotNull(find(tree.getChildren(users), "users." + USERNAME));
      } finally {
        UserManager.remove(USERNAME);
      }

      assertTrue(SessionController.logout(first.request, first.response));
      assertFalse(first.session().isAuthenticated());
      assertFalse(first.session().getCallerController().isLoggedIn());
    } finally {
      WebDesktop.getWebDesktop().removeSessionListener(authenticator);
    }
  }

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
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private HttpSession httpSession;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private String redirect;
    private boolean invalidated;

    Browser() {
      httpSession = proxy(HttpSession.class, (name, args) -> {
        switch (name) {
          case "getAttribute":
            return attributes.get(args[0]);
          case "setAttribute":
            return attributes.put((String) args[0], args[1]);
          case "getId":
            return Integer.toHexString(System.identityHashCode(attributes));
          case "invalidate":
            invalidated = true;
            new WebDesktopListener().sessionDestroyed(new HttpSessionEvent(httpSession));
            return null;
          default:
            return null;
        }
      });
      new WebDesktopListener().sessionCreated(new HttpSessionEvent(httpSession));
    }

    SessionContext session() {
      return (SessionContext) attributes.get(SessionContext.SESSION_ATTRIBUTE);
    }

    void login(String username, String password) throws Exception {
      Map<String, String> parameters = new HashMap<String, String>();
      parameters.put(SessionController.USERNAME, username);
      parameters.put(SessionController.PASSWORD, password);
      request = proxy(HttpServletRequest.class, (name, args) -> name.equals("getParameter") ? parameters.get(args[0]) : name.equals("getSession") ? httpSession : null);
      redirect = null;
      response = proxy(HttpServletResponse.class, (name, args) -> {
        if (name.equals("sendRedirect")) {
          redirect = (String) args[0];
        }
        return name.equals("isCommitted") ? Boolean.FALSE : null;
      });
      SessionController.login(request, response);
    }
  }

  private interface Call {
    Object answer(String name, Object[] args) throws Exception;
  }

  private static <T> T proxy(Class<T> type, Call call) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> call.answer(method.getName(), args)));
  }
}
