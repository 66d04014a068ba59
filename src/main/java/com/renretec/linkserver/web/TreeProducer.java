/*
 * Supplies a web tree of server contexts in which each node's user object is a context path or a
 * mask ending in "*". A node's children come from expanding its name followed by ".*". setupInfo
 * fills a node's text, tooltip, icons, leaf flag and selectability, and, when actions are enabled,
 * its default action and context menu. setupNode calls setupInfo for string nodes. When listeners
 * are enabled, it also hands the node to a TreeNodeListener, created on first use, and subscribes
 * that listener to the context's tree events. Constructor flags decide which of these steps run.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.GroupIdentifier;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.component.entityselector.EntityNode;
import com.renretec.aggregate.component.entityselector.EntitySelectorHelper;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.web.executor.ActionHelper;
import com.renretec.web.Res;
import com.renretec.web.SessionContext;
import com.renretec.web.model.AbstractTreeModelProvider;
import com.renretec.web.model.ActionMenu;
import com.renretec.web.model.TreeNode;
import com.renretec.web.resource.ResourceManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TreeProducer extends AbstractTreeModelProvider {

  /**
   * Separates the status comment from the rest of a context tooltip.
   */
  private static final String TOOLTIP_BREAK = "; ";
  private final SessionContext sessionContext;
  /**
   * Flags fixed at construction: setupListeners, setupActions and setupSelection gate the matching
   * steps in setupNode and setupInfo, while allowMasks makes every non-mask node expandable and
   * asks for group nodes among children.
   */
  private final boolean setupListeners;
  private final boolean setupActions;
  private final boolean setupSelection;
  private final boolean allowMasks;
  /**
   * Types whose contexts become selectable when setupSelection is on; the one-argument constructor
   * passes null.
   */
  private final Set<String> selectableContextTypes;
  /**
   * Created on the first setupContextListener call and then shared by every node this producer
   * subscribes.
   */
  private TreeNodeListener treeListener;
  private Context defaultContext;
  /**
   * skipNullGroup and allowDuplicateNames are handed to EntitySelectorHelper.createChildNodes when
   * children are built.
   */
  private boolean skipNullGroup;
  private boolean allowDuplicateNames;

  public TreeProducer(SessionContext sessionContext) {
    // Defaults: listeners and actions on, selection and masks off, no selectable types and no
    // default context.
    this(sessionContext, true, true, false, false, null, null);
  }

  public TreeProducer(SessionContext sessionContext, boolean setupListeners, boolean setupActions, boolean setupSelection, boolean allowMasks, Set<String> selectableContextTypes, Context defaultContext) {
    if (sessionContext == null) {
      throw new NullPointerException();
    }

    this.defaultContext = defaultContext;
    this.sessionContext = sessionContext;
    this.setupListeners = setupListeners;
    this.setupActions = setupActions;
    this.setupSelection = setupSelection;
    this.selectableContextTypes = selectableContextTypes;
    this.allowMasks = allowMasks;
  }

  /**
   * A non-mask name is first looked up directly; if that gives null, it is expanded as a mask and
   * the first match is used. A mask name returns null without any lookup.
   */
  private Context getParentContextForMask(String mask) {
    Context parentContext = !isMaskPath(mask) ? (Context) getContextByNodeName(mask, getCallerController()) : null;
    if (parentContext == null && !isMaskPath(mask)) {
      List<Context> found = ContextUtils.expandMaskToContexts(mask, Server.getContextManager(), getCallerController(), true);
      if (found.size() > 0) {
        parentContext = found.get(0);
      }
    }
    return parentContext;
  }

  /** {@inheritDoc} */
  @Override
  public void createChildren(List path, EntitySelectorHelper.NodeCreator nodeCreator) {

    // A null or empty path adds no children.
    if (path == null || path.size() == 0) {
      return;
    }
    // The last path element is the parent's name; children are every context matching it followed
    // by ".*", e.g. "users" expands "users.*".
    Object obj = path.get(path.size() - 1);
    final String name = (String) obj;

    List<Context> children = ContextUtils.expandMaskToContexts(name + "." + "*", Server.getContextManager(), getCallerController(), true);

    // If it is masked node - group nodes should be added
    boolean addGroupNode = allowMasks && !name.endsWith("*");

    // Wraps the caller's creator so it receives entity path strings rather than contexts; the
    // wrapper's own return value is always null.
    EntitySelectorHelper.NodeCreator nc = new EntitySelectorHelper.NodeCreator() {
      @Override
      public Object createNode(Object userObject) {
        String entityPath = null;

        if (userObject instanceof Context) {
          // Each child's path is built from the parent name and the parent context resolved again
          // for that child; a mask parent resolves to null here.
          Context parentContext = getParentContextForMask(name);
          Context child = (Context) userObject;
          entityPath = EntityNode.getChildPath(name, parentContext, child, child.getName(), getCallerController());

        } else if (userObject instanceof String) {
          entityPath = (String) userObject;
          // A bare "*" group entry under a named parent becomes the parent's own mask, e.g.
          // "users" gives "users.*"; an empty parent name keeps "*".
          if (entityPath.equals("*") && name.length() > 0)
            entityPath = name + "." + "*";
        }

        if (entityPath != null)
          nodeCreator.createNode(entityPath);

        return null;
      }
    };

    EntitySelectorHelper.createChildNodes(children, nc, null, addGroupNode, skipNullGroup, allowDuplicateNames);
  }

  public void setAllowDuplicateNames(boolean allowDuplicateNames) {
    this.allowDuplicateNames = allowDuplicateNames;
  }

  /**
   * Unlike getParentContextForMask, a mask parent is also expanded here, and its first match
   * serves as the parent context.
   */
  public static String getEntityPath(String parentMask, Context child, CallerController caller) {
    Context parentContext = !isMaskPath(parentMask) ? (Context) getContextByNodeName(parentMask, caller) : null;
    if (parentContext == null) {
      List<Context> found = ContextUtils.expandMaskToContexts(parentMask, Server.getContextManager(), caller, true);
      if (found.size() > 0) {
        parentContext = found.get(0);
      }
    }
    return EntityNode.getChildPath(parentMask, parentContext, child, child.getName(), caller);
  }

  /** {@inheritDoc} */
  @Override
  public Context getDefaultContext() {

    return defaultContext;
  }

  public void setDefaultContext(Context defaultContext) {
    this.defaultContext = defaultContext;
  }

  /** {@inheritDoc} */
  @Override
  public void setupNode(TreeNode node) {
    // Only nodes whose user object is a String get info set up; a listener is subscribed only when
    // that name resolves to a context.
    Object obj = node.getUserObject();
    if (obj instanceof ServerContext) {
      ServerContext ctx = (ServerContext) obj;
    } else if (obj instanceof String) {
      ServerContext ctx = getContextByNodeName((String) obj, getCallerController());
      setupInfo(node, ctx, getCallerController());

      if (setupListeners) {
        if (ctx != null) {
          setupContextListener(ctx, node);
        }
      }
    }
  }

  public static boolean isMaskNode(TreeNode node) {
    final String name = (String) node.getUserObject();
    if (isMaskPath(name)) {
      return true;
    }
    return false;
  }

  public static boolean isMaskPath(String name) {
    // Null is not a mask; e.g. "a.b.*" is a mask, while "a.b" is not.
    return name != null && name.endsWith("*");
  }

  public void setupInfo(TreeNode node, final ServerContext ctx, final CallerController callerController) {
    // Root context nodes start expanded.
    if (ctx instanceof RootContext) {
      node.setExpanded(true);
    }

    String contextType = null;
    // Three cases: a mask node, a name that resolves to no context, or a resolved context.
    if (isMaskNode(node)) {
      String groupedDescr = "* (" + Cres.get().getString("esAllChildren") + ")";
      Object[] path = node.getUserObjectPath();
      // The tooltip is the node's own path element with any leading dot dropped.
      String tooltip = (String) path[path.length - 1];
      if (tooltip.startsWith(".")) {
        tooltip = tooltip.substring(1);
      }
      node.setText(groupedDescr);
      node.setTooltip(tooltip);
    } else if (ctx == null) {
      // An unresolved name first shows itself; if it matches any context by mask expansion, the
      // first match supplies the icon and replaces the text with its description.
      Object[] path = node.getUserObjectPath();
      String mask = (String) path[path.length - 1];
      if (mask.startsWith(".")) {
        mask = mask.substring(1);
      }
      node.setText(mask);
      node.setTooltip(mask);

      List<Context> contexts = ContextUtils.expandMaskToContexts(mask, Server.getContextManager(), getCallerController(), true);
      if (contexts.size() > 0) {
        Context example = contexts.get(0);
        String icon = ResourceManager.getIconPath(example.getIconId());
        node.setBranchContractedIcon(icon);
        node.setBranchExpandedIcon(icon);
        node.setLeafIcon(icon);
        node.setText(example.getDescription());
      }
    } else {
      boolean hasStatus = false;
      node.setText(ctx.getDescription());
      // A context defining the contextStatus variable gets a status-specific icon id, iconId + "_"
      // + status, and a status line in its tooltip.
      hasStatus = ctx.getVariableDefinition("contextStatus", callerController) != null;
      node.setTooltip(createContextToolTip(ctx, hasStatus));

      String iconId = ctx.getIconId();
      if (iconId != null) {
        if (hasStatus) {
          iconId += "_" + ctx.getStatus().getStatus();
        }

        String icon = ResourceManager.getIconPath(iconId);
        node.setBranchContractedIcon(icon);
        node.setBranchExpandedIcon(icon);
        node.setLeafIcon(icon);
      }

      contextType = ctx.getType();
    }

    // contextType stays null for mask and unresolved nodes, so their selectability rests on how
    // ContextUtils.matchesToType treats null.
    if (setupSelection) {
      if (ContextUtils.matchesToType(contextType, selectableContextTypes)) {
        node.setSelectable(true);
      }
    }

    // With masks allowed, every non-mask node is marked expandable; otherwise, a node is a leaf
    // exactly when its child mask from ContextUtils.createName(name, "*") expands to no path.
    String name = (String) node.getUserObject();
    String mask = ContextUtils.createName(name, "*");
    List<String> children = ContextUtils.expandMaskToPaths(mask, Server.getContextManager(), getCallerController(), true);

    if (allowMasks && !name.endsWith("*")) {
      node.setLeaf(false);
    } else {
      node.setLeaf(children.isEmpty());
    }

    ActionDefinition defaultAction = null;
    if (setupActions && ctx != null) {
      List<ActionDefinition> actions = ctx.getActionDefinitions(getCallerController());
      // If several actions are marked default, the last one in the list wins.
      for (ActionDefinition ad : actions) {
        if (ad.isDefault()) {
          defaultAction = ad;
        }
      }

      if (defaultAction != null) {
        // The default action is wrapped with its description and the empty_16x16 icon, and the
        // wrapper keeps the action's enabled state.
        WebActionProxy defaultProxy = new WebActionProxy(ctx, defaultAction, defaultAction.getDescription(), ResourceManager.getIconPath("empty_16x16"));
        defaultProxy.setEnabled(defaultAction.isEnabled());
        node.setDefaultAction(defaultProxy);
      }

      ServerContext parentContext = null;
      // The parent context comes from the second-to-last node in the node's path; a root node has
      // none, so null goes to the menu builder.
      TreeNode[] path = node.getPath();
      if (path.length > 1) {
        TreeNode parentNode = path[path.length - 2];
        parentContext = getContextByNode(parentNode, getCallerController());
      }

      ActionMenu contextMenu = new ActionMenu();
      if (defaultAction != null) {
        contextMenu.setDefaultAction(defaultAction.getName());
      }

      // The menu is attached to the node before ActionHelper fills it with the context's actions.
      node.setContextMenu(contextMenu);
      ActionHelper.createContextActionsMenu(ctx, callerController, parentContext, contextMenu);
    }
  }

  public static ServerContext getContextByNode(TreeNode node, CallerController caller) {
    String name = (String) node.getUserObject();
    return getContextByNodeName(name, caller);
  }

  /**
   * The bare name "*" gives null without a lookup; any other name is looked up with the given
   * caller.
   */
  public static ServerContext getContextByNodeName(String name, CallerController caller) {
    if (!"*".equals(name)) {
      return Server.getContextManager().get(name, caller);
    }
    return null;
  }

  /**
   * Builds "description - path (type)", then adds "; " plus the status label and comment when the
   * context has a status with a comment.
   */
  private String createContextToolTip(ServerContext ctx, boolean hasStatus) {
    String tooltip = ctx.getDescription();
    tooltip += " - " + ctx.getPath() + " (" + ctx.getType() + ")";

    if (hasStatus && ctx.getStatus() != null && ctx.getStatus().getComment() != null) {
      tooltip += TOOLTIP_BREAK + Cres.get().getString("status") + ": " + ctx.getStatus().getComment();
    }

    return tooltip;
  }

  /**
   * Only events the context defines are subscribed; removing before adding lets setup run again on
   * the same path without adding to earlier subscriptions.
   */
  private void addEventListener(Context ctx, String eventName) {
    if (ctx.getEventDefinition(eventName) != null) {
      sessionContext.removeMaskListener(ctx.getPath(), eventName, treeListener);
      sessionContext.addMaskListener(ctx.getPath(), eventName, treeListener, false);
    }
  }

  private void setupContextListener(Context ctx, TreeNode node) {
    if (treeListener == null) {
      treeListener = new TreeNodeListener(this, sessionContext);
    }
    treeListener.addNode(ctx, node);
    addEventListener(ctx, "visibleChildAdded");
    addEventListener(ctx, "visibleChildRemoved");
    addEventListener(ctx, "visibleInfoChanged");
    addEventListener(ctx, "infoChanged");

    // contextStatusChanged is subscribed only for contexts defining contextStatus; this check
    // passes no caller controller, unlike the one in setupInfo.
    boolean hasStatus = ctx.getVariableDefinition("contextStatus") != null;
    if (hasStatus) {
      addEventListener(ctx, "contextStatusChanged");
    }
  }

  /** {@inheritDoc} */
  @Override
  public String getTitle() {
    return Res.get().getString("wdSystemTree");
  }

  /** {@inheritDoc} */
  @Override
  public String getIcon() {
    return ResourceManager.getIconPath("fr_system_tree");
  }

  public CallerController getCallerController() {
    return sessionContext.getCallerController();
  }

  /**
   * Keys are the hash of an action's execution group, or of its name when it has none; a later
   * action with the same key replaces the earlier one but keeps its first position. E.g. A and B
   * in group G plus ungrouped C give two entries, with G mapped to B.
   */
  public static Map<Integer, ActionDefinition> getOperationsMap(ServerContext context, CallerController caller) {

    Collection<ActionDefinition> ops = context.getActionDefinitions(caller);
    LinkedHashMap<Integer, ActionDefinition> iops = new LinkedHashMap<Integer, ActionDefinition>();
    int hashCode;

    for (ActionDefinition op : ops) {
      GroupIdentifier executionGroup = op.getExecutionGroup();
      hashCode = executionGroup != null ? executionGroup.hashCode() : op.getName().hashCode();

      iops.put(hashCode, op);
    }

    return iops;
  }
}
