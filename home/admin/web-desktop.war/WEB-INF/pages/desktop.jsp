<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="com.renretec.aggregate.common.Cres,
            com.renretec.aggregate.common.datatable.DataRecord,
            com.renretec.aggregate.common.datatable.FieldFormat,
            com.renretec.linkserver.Server,
            com.renretec.linkserver.web.Desktop,
            com.renretec.linkserver.web.TreeProducer,
            com.renretec.web.Res,
            com.renretec.web.SessionContext,
            com.renretec.web.controller.GenericToolbarAction,
            com.renretec.web.controller.MainRenderableBean,
            com.renretec.web.controller.SessionController,
            com.renretec.web.controller.TabsModel,
            com.renretec.web.model.TreeNode,
            com.renretec.web.model.WebDataTableEditor,
            com.renretec.web.model.WebTree,
            java.io.IOException,
            java.net.URLEncoder,
            java.util.Arrays,
            java.util.List,
            java.util.Map,
            org.apache.commons.lang.StringEscapeUtils" %><%--
  The desktop of a logged-in session (served as desktop.jsf): its tabs, of which the system tree of
  TreeProducer shows the contexts the user may see. "tab" picks a tab; "node", repeated for each user
  object from the root down, expands or collapses a node. Below the tree stands the session frame's
  trackers table. When the session has a main renderable (the registration form of a session not yet
  logged in), the page shows it instead: the editor's record as a form of its fields, posted to the JSF
  page action.jsf, with its toolbar actions as buttons. Another session not logged in goes to the login
  page.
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

  private static void writeEditor(JspWriter out, WebDataTableEditor editor) throws IOException {
    DataRecord rec = editor.getEditorModel().getDataTable().rec();
    out.println("<form method=\"post\" action=\"action.jsf\" id=\"form\">");
    for (FieldFormat ff : rec.getFormat()) {
      if (ff.isHidden()) {
        continue;
      }
      String name = escape(ff.getName());
      String value = "password".equals(ff.getEditor()) || rec.getValue(ff.getName()) == null ? "" : escape(rec.getValueAsString(ff.getName()));
      out.print("<label for=\"" + name + "\">" + escape(ff.getDescription()) + "</label>");
      if (ff.hasSelectionValues()) {
        out.print("<select id=\"" + name + "\" name=\"" + name + "\"" + (ff.isReadonly() ? " disabled" : "") + ">");
        for (Map.Entry<Object, String> sv : ((Map<Object, String>) ff.getSelectionValues()).entrySet()) {
          String option = escape(ff.valueToString(sv.getKey()));
          out.print("<option value=\"" + option + "\"" + (option.equals(value) ? " selected" : "") + ">" + escape(sv.getValue()) + "</option>");
        }
        out.println("</select>");
      } else {
        String type = "password".equals(ff.getEditor()) ? "password" : "text";
        out.println("<input type=\"" + type + "\" id=\"" + name + "\" name=\"" + name + "\" value=\"" + value + "\"" + (ff.isReadonly() ? " readonly" : "") + ">");
      }
    }
    List<GenericToolbarAction> actions = editor.getToolbarActions();
    for (int i = 0; i < actions.size(); i++) {
      out.print("<button type=\"submit\" name=\"" + MainRenderableBean.ACTION + "\" value=\"" + i + "\"" + (actions.get(i).isEnabled() ? "" : " disabled") + ">" + escape(actions.get(i).getTitle()) + "</button>");
    }
    out.println("</form>");
  }
%><%
  request.setCharacterEncoding("UTF-8");

  SessionContext sessionContext = SessionContext.getSessionContext(request);
  Object mainRenderable = sessionContext != null ? sessionContext.getMainRenderable() : null;
  if (sessionContext == null || !sessionContext.isAuthenticated() && mainRenderable == null) {
    SessionController.redirectToPage(response, "index.jsp");
    return;
  }

  // The tabs of the session, made at its first visit; without a server there is no context tree to show
  TabsModel<WebTree> tabs = (TabsModel<WebTree>) session.getAttribute(TABS_ATTRIBUTE);
  if (tabs == null && Server.getContextManager() != null && mainRenderable == null) {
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
  form#form label { display: block; margin: .5em 0 .1em 0; }
  form#form button { margin-top: 1em; }
  .error { color: #b00020; }
  table#trackers { border-collapse: collapse; margin-top: 1em; }
  table#trackers th, table#trackers td { border: 1px solid #b8c2cc; padding: .2em .6em; text-align: left; }
</style>
</head>
<body>
<div class="header">
  <span class="title"><%= escape(Desktop.WEB_DESKTOP_APP_TITLE) %></span>
<% if (sessionContext.isAuthenticated()) { %>
  <span class="user"><%= escape(Cres.get().getString("username")) %>: <b id="user"><%= escape(sessionContext.getUsername()) %></b></span>
<% } %>
  <form method="post" action="logout.jsf"><button type="submit" id="logout"><%= escape(Cres.get().getString("logout")) %></button></form>
</div>
<% if (mainRenderable instanceof WebDataTableEditor) { %>
<div class="content">
<% if (sessionContext.getRegistrationError() != null) { %>
<p class="error" id="error"><%= escape(sessionContext.getRegistrationError()) %></p>
<% } %>
<% writeEditor(out, (WebDataTableEditor) mainRenderable); %>
</div>
<% } else if (tabs == null) { %>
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
<table id="trackers">
<caption><%= escape(Cres.get().getString("trackers")) %></caption>
<tr><th><%= escape(Cres.get().getString("description")) %></th><th><%= escape(Cres.get().getString("value")) %></th><th><%= escape(Cres.get().getString("status")) %></th></tr>
<%
    for (DataRecord rec : sessionContext.getFrameModel().getTrackers().getRows()) {
      if (!rec.getBoolean("hidden")) {
%><tr><td><%= escape(rec.getString("description")) %></td><td><%= escape(rec.getString("value")) %></td><td><%= escape(rec.getString("status") != null ? rec.getString("status") : "") %></td></tr>
<%
      }
    }
%>
</table>
</div>
<% } %>
<div class="footer"><%= escape(Desktop.WEB_DESKTOP_APP_FOOTER) %></div>
</body>
</html>
