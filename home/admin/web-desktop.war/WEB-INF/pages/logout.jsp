<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="com.renretec.web.controller.SessionController" %><%--
  Logs the session's user out through SessionController.logout and returns to the login page.
--%><%
  SessionController.logout(request, response);
  SessionController.redirectToPage(response, "index.jsp");
%>
