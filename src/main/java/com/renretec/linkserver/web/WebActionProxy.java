/*
 * Wraps one action of a server context as a web toolbar entry. The constructors fix the target
 * context, the definition and optional start input, and set the title and icon shown.
 * actionPerformed then runs the action through ServerActionHelper as the caller of the session
 * that raised the event. Failures come back as a map and are only logged; this class never shows
 * them to the user.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.ServerActionHelper;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.WebActionEvent;

import java.util.Map;

/**
 * Offers an action of a server context in the web desktop. Performing it runs the action on the
 * server to its end, as the session's caller; its errors are logged.
 */
public class WebActionProxy extends GenericToolbarAction {

  /**
   * Execution mode of actions started by a user, as a client starts them.
   */
  private static final int EXECUTION_MODE = 3;

  private final ServerContext context;
  private final ActionDefinition actionDefinition;
  private final DataTable initialParameters;

  public WebActionProxy(ServerContext context, ActionDefinition actionDefinition, String title, String icon) {
    this(context, actionDefinition, title, icon, null);
  }

  /**
   * @param initialParameters input the action is started with (e.g. the context it is applied to),
   *          or null
   */
  public WebActionProxy(ServerContext context, ActionDefinition actionDefinition, String title, String icon, DataTable initialParameters) {
    // Title, icon and initial parameters may be null; context and definition are required because
    // actionPerformed dereferences both.
    if (context == null || actionDefinition == null) {
      throw new NullPointerException();
    }
    this.context = context;
    this.actionDefinition = actionDefinition;
    this.initialParameters = initialParameters;
    setTitle(title);
    setIcon(icon);
  }

  public ActionDefinition getActionDefinition() {
    return actionDefinition;
  }

  @Override
  public void actionPerformed(WebActionEvent e) {
    // A disabled proxy ignores events even when the UI still delivers them; ActionHelper sets the
    // flag from the definition.
    if (!isEnabled()) {
      return;
    }

    // The same initialParameters instance is passed on every run of this proxy.
    Map<String, String> errors = ServerActionHelper.executeNonInteractively(context, actionDefinition.getName(), initialParameters, null, new ActionExecutionMode(EXECUTION_MODE), e.getSessionContext().getCallerController());

    // Each entry of the returned map becomes one warning line; an empty map logs nothing.
    for (Map.Entry<String, String> error : errors.entrySet()) {
      Log.WEB.warn("Error in action '" + actionDefinition.getName() + "' of '" + context.getPath() + "': " + error.getKey() + " (" + error.getValue() + ")");
    }
  }
}
