/*
 * Implements a single widget as an installable context. setupMyself gives it the Widget childInfo,
 * configure, delete and replicate actions, and a default launch action. The inherited validity
 * handling calls install and uninstall on each context the widget's expression selects, and both
 * use one action name built from the owner's user name and the widget name. setVchildInfo compares
 * the old and new properties to keep installed actions in step with the stored ones.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.List;

/**
 * A widget of a user. Its childInfo (see Widget) keeps the widget's template text, which the
 * widget editor writes and the launch actions and dashboards send to clients. Its "launch" action
 * runs the widget on its default context; when its validity expression is set, every context it
 * selects gets an action running the widget on that context.
 */
public class WidgetContext extends InstallableContext
{
  private static final String LAUNCH_ACTION_PREFIX = "widget_";
  
  static
  {
    // The two masks are registered when the class loads, one with the user-resources description
    // and one with the all-resources description.
    String type = ContextUtils.getTypeForClass(WidgetContext.class);
    Server.getMaskRepository().registerMask(type, ContextUtils.widgetContextPath("%", "*"), Lsres.get().getString("conMaskUserResources"));
    Server.getMaskRepository().registerMask(type, ContextUtils.widgetContextPath("*", "*"), Lsres.get().getString("conMaskAllResources"));
  }
  
  public WidgetContext(UserContext userContext, String name)
  {
    super(name, true, Log.WIDGETS, userContext.getCallerController());
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    addChildInfoVariable(Widget.FORMAT, false, Widget.class);
    
    addConfigureAction(false);
    addDeleteAction();
    addReplicateAction(false, new String[] { getType() });
    
    // Not relative, so the widget context's own launch action runs the widget on its stored
    // default context.
    LaunchWidgetAction launch = new LaunchWidgetAction("launch", Lres.get().getString("launch"), this, false);
    launch.setIcon("st_widget");
    launch.setDefault(true);
    launch.setIndex(200);
    addActionDefinition(launch);
    
    setIconId("st_widget");
  }
  
  public Widget getWidget()
  {
    // Read from childInfo on every call, so callers see the last stored properties.
    return (Widget) getVariableObject("childInfo", getContextManager().getCallerController());
  }
  
  @Override
  protected String getCurrentValidityExpression()
  {
    return getWidget().getValidityExpression();
  }
  
  @Override
  protected List<ValidityListenerInfo> getCurrentValidityListeners()
  {
    return getWidget().getValidityListeners();
  }
  
  /**
   * Adds an action running the widget on the target, unless one is there already.
   */
  @Override
  protected void install(ServerContext context) throws ContextException
  {
    Log.WIDGETS.debug("Installing '" + this + "' launch widget action to " + context.getPath());
    
    // The action name identifies this widget on any context, so an existing action is refreshed
    // rather than duplicated.
    ActionDefinition existing = context.getActionDefinition(getLaunchActionName());
    
    if (existing != null)
    {
      // Only the description is refreshed, and only when the existing action is a
      // LaunchWidgetAction; any other action holding the same name is left as it is.
      if (existing instanceof LaunchWidgetAction)
      {
        ((LaunchWidgetAction) existing).setDescription(toString());
      }
      return;
    }
    
    // Relative, so it runs the widget on the context it is installed on; its permissions come from
    // getInstallPermissions for that context.
    LaunchWidgetAction action = new LaunchWidgetAction(getLaunchActionName(), toString(), this, true);
    action.setIcon("st_widget");
    action.setPermissions(getInstallPermissions(context));
    action.setIndex(-120);
    context.addActionDefinition(action);
  }
  
  @Override
  protected void uninstall(ServerContext context, boolean onDestroy) throws ContextException
  {
    Log.WIDGETS.debug("Uninstalling '" + this + "' launch widget action from " + context.getPath());
    
    // Removes the action by the same name that install used.
    context.removeActionDefinition(getLaunchActionName());
  }
  
  private String getLaunchActionName()
  {
    // For user admin and widget cpu the name is widget_admin_cpu, so widgets of different users
    // with the same name get separate actions.
    return LAUNCH_ACTION_PREFIX + getUserContext().getUser().getName() + "_" + getName();
  }
  
  /**
   * Re-evaluates the installations when the validity expression or listeners change.
   */
  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // The old properties must be read before super.setVchildInfo stores the new value; otherwise
    // the comparison and the removal would see the new ones.
    Widget oldWidget = getWidget();
    Widget newWidget = DataTableConversion.beanFromTable(value, Widget.class, Widget.FORMAT, true);
    
    // The installed actions are described by the widget's description: when it changes, they are
    // all removed first and installed again afterwards.
    boolean describedAnew = !Util.equals(newWidget.getDescription(), oldWidget.getDescription());
    if (describedAnew)
    {
      updateValidityExpression(null, oldWidget.getValidityExpression());
    }
    
    super.setVchildInfo(def, caller, request, value);
    
    // After the removal, the old expression is passed as null so that the new expression installs
    // the actions again on every context it selects.
    updateValidityExpression(newWidget.getValidityExpression(), describedAnew ? null : oldWidget.getValidityExpression());
    updateValidityListeners(newWidget.getValidityListeners(), oldWidget.getValidityListeners());
  }
}
