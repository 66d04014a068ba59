<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="com.renretec.web.controller.SessionController" %><%--
  The login page's registration entry: SessionController.autoregister sends the session to the desktop,
  which shows the registration form; with self-registration off it tries a login, which fails, and the
  session returns to the login page.
--%><%
  SessionController.autoregister(request, response);
  if (!response.isCommitted()) {
    SessionController.redirectToPage(response, "index.jsp");
  }
%>
