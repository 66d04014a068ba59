<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="com.renretec.aggregate.common.Cres,
            com.renretec.linkserver.Server,
            com.renretec.linkserver.web.Desktop,
            com.renretec.linkserver.web.TreeProducer,
            com.renretec.web.Res,
            com.renretec.web.SessionContext,
            com.renretec.web.controller.SessionController,
            com.renretec.web.controller.TabsModel,
            com.renretec.web.model.TreeNode,
            com.renretec.web.model.WebTree,
            java.io.IOException,
            java.net.URLEncoder,
            java.util.Arrays,
            java.util.List,
            org.apache.commons.lang.StringEscapeUtils" %><%--
  The desktop of a logged-in session (served as desktop.jsf): its tabs, of which the system tree of
  TreeProducer shows the contexts the user may see. "tab" picks a tab; "node", repeated for each user
  object from the root down, expands or collapses a node. A session not logged in goes to the login page.
--%><%!
  private static final String TABS_ATTRIBUTE = "desktopTabs";

  private static String escape(Object text) {
    return StringEscapeUtils.escapeHtml(String.valueOf(text));
  }

  private static void writeNode(JspWriter out, WebTree tree, TreeNode node) throws IOException {
    StringBuilder link = new StringBuilder("desktop.jsf?toggle=1");
    for (Object userObject : node.getUserObjectPath()) {
      link.append("&node=").append(URLEncoder.encode(String.valueOf(userObject), "UTF-8"));
    }

    boolean open = !node.isLeaf() && node.isExpanded();
    out.print("<li class=\"" + (node.isLeaf() ? "leaf" : open ? "open" : "closed") + "\">");
    if (node.isLeaf()) {
      out.print("<span class=\"toggle\"></span>");
    } else {
      out.print("<a class=\"toggle\" href=\"" + escape(link) + "\">" + (open ? "&minus;" : "+") + "</a>");
    }
    out.print("<span class=\"node\" title=\"" + escape(node.getTooltip() != null ? node.getTooltip() : "") + "\">" + escape(node) + "</span>");

    if (open) {
      List<TreeNode> children = tree.getChildren(node);
      if (!children.isEmpty()) {
        out.print("<ul>");
        for (TreeNode child : children) {
          writeNode(out, tree, child);
        }
        out.print("</ul>");
      }
    }
    out.println("</li>");
  }
%><%
  request.setCharacterEncoding("UTF-8");

  SessionContext sessionContext = SessionContext.getSessionContext(request);
  if (sessionContext == null || !sessionContext.isAuthenticated()) {
    SessionController.redirectToPage(response, "index.jsp");
    return;
  }

  // The tabs of the session, made at its first visit; without a server there is no context tree to show
  TabsModel<WebTree> tabs = (TabsModel<WebTree>) session.getAttribute(TABS_ATTRIBUTE);
  if (tabs == null && Server.getContextManager() != null) {
    tabs = new TabsModel<WebTree>();
    tabs.getDirectTabs().add(new WebTree(new TreeProducer(sessionContext, true, false, false, false, null, null)));
    session.setAttribute(TABS_ATTRIBUTE, tabs);
  }

  if (tabs != null) {
    String tab = request.getParameter("tab");
    if (tab != null) {
      try {
        tabs.setActiveTab(Integer.parseInt(tab));
      } catch (NumberFormatException ex) {
        // not a tab
      }
    }

    String[] node = request.getParameterValues("node");
    if (request.getParameter("toggle") != null && node != null && tabs.getActiveTabComponent() != null) {
      tabs.getActiveTabComponent().toggle(Arrays.asList(node));
      SessionController.redirectToPage(response, SessionController.DESKTOP_JSF);
      return;
    }
  }
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= escape(Desktop.WEB_DESKTOP_APP_TITLE) %></title>
<style>
  body { font-family: sans-serif; margin: 0; background: #fff; }
  .header { background: #2f4f6f; color: #fff; padding: .5em 1em; display: flex; align-items: center; }
  .header .title { font-weight: bold; flex: 1; }
  .header form { display: inline; margin: 0 0 0 1em; }
  .tabs { border-bottom: 1px solid #b8c2cc; padding: .5em 1em 0 1em; background: #eef1f5; }
  .tabs a, .tabs span { display: inline-block; padding: .3em 1em; border: 1px solid #b8c2cc; border-bottom: none; margin-right: .2em; text-decoration: none; color: #234; background: #dde3ea; }
  .tabs span.active { background: #fff; font-weight: bold; }
  .content { padding: .5em 1em; }
  ul { list-style: none; margin: 0; padding-left: 1.4em; }
  .content > ul { padding-left: 0; }
  li { margin: .15em 0; }
  .toggle { display: inline-block; width: 1.2em; text-align: center; text-decoration: none; color: #234; font-weight: bold; }
  .message { color: #666; }
  .footer { color: #666; font-size: .8em; padding: 1em; }
</style>
</head>
<body>
<div class="header">
  <span class="title"><%= escape(Desktop.WEB_DESKTOP_APP_TITLE) %></span>
  <span class="user"><%= escape(Cres.get().getString("username")) %>: <b id="user"><%= escape(sessionContext.getUsername()) %></b></span>
  <form method="post" action="logout.jsf"><button type="submit" id="logout"><%= escape(Cres.get().getString("logout")) %></button></form>
</div>
<% if (tabs == null) { %>
<div class="content"><p class="message"><%= escape(Res.get().getString("wdNoContextTree")) %></p></div>
<% } else { %>
<div class="tabs">
<%
    List<WebTree> list = tabs.getTabs();
    for (int i = 0; i < list.size(); i++) {
      String title = escape(list.get(i).getProvider().getTitle());
      if (list.get(i) == tabs.getActiveTabComponent()) {
%><span class="active"><%= title %></span><%
      } else {
%><a href="desktop.jsf?tab=<%= i %>"><%= title %></a><%
      }
    }
%>
</div>
<div class="content">
<ul id="tree">
<%
    WebTree tree = tabs.getActiveTabComponent();
    if (tree != null) {
      writeNode(out, tree, tree.getRoot());
    }
%>
</ul>
</div>
<% } %>
<div class="footer"><%= escape(Desktop.WEB_DESKTOP_APP_FOOTER) %></div>
</body>
</html>
