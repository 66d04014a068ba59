<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="com.renretec.aggregate.common.Cres,
            com.renretec.linkserver.Lsres,
            com.renretec.linkserver.Server,
            com.renretec.linkserver.web.Desktop,
            com.renretec.linkserver.web.WebDesktopAuthenticator,
            com.renretec.web.Res,
            com.renretec.web.SessionContext,
            com.renretec.web.WebDesktop,
            com.renretec.web.controller.SessionController,
            org.apache.commons.lang.StringEscapeUtils" %><%--
  The login page: its form posts the user name and password back here, with what a few lines of script
  tell of the browser, to SessionController.checkBrowser and login, which sends a logged-in session on to
  the desktop; a failed login shows the form again with an error. With self-registration on, it links to
  the registration entry autoregister.jsf.
--%><%
  request.setCharacterEncoding("UTF-8");

  SessionContext sessionContext = SessionContext.getSessionContext(request);
  if (sessionContext == null) {
    // An HTTP session the container kept over a restart has lost its desktop session
    sessionContext = WebDesktop.getWebDesktop().createSession(session);
  }

  boolean post = "POST".equals(request.getMethod());
  if (post) {
    session.setAttribute(WebDesktopAuthenticator.REMOTE_ADDRESS_ATTRIBUTE, request.getRemoteAddr());
    SessionController.checkBrowser(request, response);
    SessionController.login(request, response);
  } else if (sessionContext.isAuthenticated()) {
    SessionController.redirectToPage(response, SessionController.DESKTOP_JSF);
  }

  if (sessionContext.isAuthenticated()) {
    return;
  }

  String username = request.getParameter(SessionController.USERNAME);
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= StringEscapeUtils.escapeHtml(Desktop.WEB_DESKTOP_APP_TITLE) %></title>
<style>
  body { font-family: sans-serif; background: #eef1f5; margin: 0; }
  .login { width: 22em; margin: 8em auto; background: #fff; border: 1px solid #b8c2cc; padding: 1.5em 2em; }
  h1 { font-size: 1.3em; margin: 0 0 1em 0; }
  label { display: block; margin: .6em 0 .2em 0; }
  input[type=text], input[type=password] { width: 100%; box-sizing: border-box; padding: .3em; }
  button { margin-top: 1.2em; padding: .3em 1.5em; }
  .error { color: #b00020; margin: .5em 0; }
  .about { color: #666; font-size: .8em; margin-top: 1.5em; }
</style>
</head>
<body>
<div class="login">
  <h1><%= StringEscapeUtils.escapeHtml(Desktop.WEB_DESKTOP_APP_TITLE) %></h1>
<% if (post && sessionContext.isLoginFailed()) { %>
  <div class="error" id="error"><%= StringEscapeUtils.escapeHtml(Lsres.get().getString("userInvalidUsernameAndOrPwd")) %></div>
<% } %>
  <form method="post" action="index.jsp" id="login">
    <label for="username"><%= StringEscapeUtils.escapeHtml(Cres.get().getString("username")) %></label>
    <input type="text" id="username" name="<%= SessionController.USERNAME %>" value="<%= username != null ? StringEscapeUtils.escapeHtml(username) : "" %>" autofocus>
    <label for="password"><%= StringEscapeUtils.escapeHtml(Cres.get().getString("password")) %></label>
    <input type="password" id="password" name="<%= SessionController.PASSWORD %>">
    <input type="hidden" name="OS"><input type="hidden" name="browser"><input type="hidden" name="version">
    <input type="hidden" name="clientWidth" value="0"><input type="hidden" name="clientHeight" value="0">
    <button type="submit"><%= StringEscapeUtils.escapeHtml(Cres.get().getString("login")) %></button>
  </form>
<% if (Server.getConfig() != null && SessionController.isAutoregisterEnabled()) { %>
  <p><a href="autoregister.jsf" id="register"><%= StringEscapeUtils.escapeHtml(Res.get().getString("wdAutoregisterRegister")) %></a></p>
<% } %>
  <div class="about"><%= Desktop.WEB_DESKTOP_LOGIN_FIRST_LINE %></div>
</div>
<script>
  var form = document.getElementById("login"), agent = navigator.userAgent;
  var browser = agent.match(/(Firefox|Chrome|MSIE)[\/ ](\d+(?:\.\d+)?)/) || ["", "", ""];
  form.OS.value = navigator.platform;
  form.browser.value = browser[1] == "MSIE" ? "Explorer" : browser[1];
  form.version.value = browser[2];
  form.clientWidth.value = document.documentElement.clientWidth;
  form.clientHeight.value = document.documentElement.clientHeight;
</script>
</body>
</html>
