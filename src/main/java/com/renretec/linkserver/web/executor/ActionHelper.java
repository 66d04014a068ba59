/*
 * Turns a context's action definitions into WebActionProxy menu entries. Own actions run on the
 * context itself with no input. Actions propagated by a MappedChildrenContext parent run on the
 * parent, with an input table that names this context's path as the target. Every entry takes its
 * icon, title and enabled state from its definition.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.context.MappedChildrenContext;
import com.renretec.linkserver.web.TreeProducer;
import com.renretec.linkserver.web.WebActionProxy;
import com.renretec.web.model.ActionMenu;
import com.renretec.web.resource.ResourceManager;

/**
 * Builds the action menus of contexts in the web desktop.
 */
public class ActionHelper {

  /**
   * Input of an action a parent propagates to its children: the path of the child it is applied to.
   */
  private static final TableFormat PROPAGATED_ACTION_INPUT_FORMAT = new TableFormat(1, 1, "<targetContext><S>");

  private ActionHelper() {
  }

  /**
   * Fills the menu with the context's actions the caller may see (one per execution group), then
   * the actions the parent context propagates to its children, applied to this context.
   * 
   * @param parentContext the context above in the tree, or null
   */
  public static void createContextActionsMenu(ServerContext context, CallerController caller, ServerContext parentContext, ActionMenu menu) {
    // Only the values of the map are used; its keys play no part in the menu.
    for (ActionDefinition ad : TreeProducer.getOperationsMap(context, caller).values()) {
      menu.addAction(createProxy(context, ad, null));
    }

    // instanceof is false for null, so a missing parent simply adds no propagated actions.
    if (parentContext instanceof MappedChildrenContext) {
      // One input table is shared by all the propagated proxies of this menu.
      DataTable input = new DataTable(PROPAGATED_ACTION_INPUT_FORMAT, context.getPath());
      for (ServerActionDefinition ad : ((MappedChildrenContext<?>) parentContext).getPropagatedActionDefinitions(caller)) {
        menu.addAction(createProxy(parentContext, ad, input));
      }
    }
  }

  private static WebActionProxy createProxy(ServerContext context, ActionDefinition ad, DataTable input) {
    // Definitions without an icon get the "empty_16x16" placeholder.
    String icon = ResourceManager.getIconPath(ad.getIcon() != null ? ad.getIcon() : "empty_16x16");
    // The description becomes the title when present, otherwise the action name.
    WebActionProxy proxy = new WebActionProxy(context, ad, ad.getDescription() != null ? ad.getDescription() : ad.getName(), icon, input);
    // The proxy checks this flag again before it runs the action.
    proxy.setEnabled(ad.isEnabled());
    return proxy;
  }
}
