/*
 * Holds one user's dashboard definition as a context. setupMyself registers its properties, the
 * "elements" variable, the "parameters" function and the default "open" action, and the
 * installable-context hooks copy a launch action into other contexts. Only relative dashboards
 * install anything; absolute ones just get their status set. The stored Dashboard bean, read back
 * through getDashboard, drives the status, the validity expression and the listeners, so
 * setVchildInfo compares the old and new beans around storing the value to keep installations in
 * step.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.DashboardContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.dashboards.wrapper.ActionCommandWrapper;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.List;

/**
 * This class represents a context for a particular dashboard. Relative dashboards install an action that opens them
 * into the contexts they apply to.
 */
public class DashboardContext extends InstallableContext implements DashboardContextConstants
{
  private static final String LAUNCH_ACTION_PREFIX = "dashboard_";
  
  /**
   * Input format of the "parameters" function: a string "type" naming an element type and a table
   * "parameters" holding that element's current parameters. callFparameters reads only the first
   * record.
   */
  public static final TableFormat FIFT_PARAMETERS = new TableFormat(1, 1);
  
  /**
   * At class load, two masks are registered for this context type: one with "%" and one with "*"
   * in the user position of the dashboard path, each labelled by its own resource string.
   */
  static
  {
    FIFT_PARAMETERS.addField("<type><S>");
    FIFT_PARAMETERS.addField("<parameters><T>");
    
    String type = ContextUtils.getTypeForClass(DashboardContext.class);
    
    Server.getMaskRepository()
        .registerMask(type, ContextUtils.dashboardContextPath("%", "*"), Lsres.get().getString("conMaskUserResources"));
    Server.getMaskRepository()
        .registerMask(type, ContextUtils.dashboardContextPath("*", "*"), Lsres.get().getString("conMaskAllResources"));
  }
  
  public DashboardContext(UserContext userContext, String name)
  {
    super(name, true, Log.DASHBOARDS, userContext.getCallerController());
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    addChildInfoVariable(Dashboard.FORMAT, false, Dashboard.class, "ls_dashboards_properties");
    
    addConfigureAction(false);
    addDeleteAction();
    addReplicateAction(false, new String[] {getType()});
    
    setIconId("st_dashboard");
    addHelpAction("ls_conref_dashboard");
    
    // Only holders of manager permissions may write the element list that OpenDashboardAction
    // reads when opening the dashboard.
    VariableDefinition vd = new VariableDefinition("elements", DashboardElement.FORMAT, true, true,
        Lsres.get().getString("dbElements"), "default");
    vd.setHelpId("ls_dashboards_elements");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    addFunctionDefinition(new FunctionDefinition("parameters", FIFT_PARAMETERS, null));
    
    // The built-in open action is this context's default action with index 200; launch copies
    // installed into other contexts use index -110 instead.
    ServerActionDefinition open =
        new OpenDashboardAction("open", Lsres.get().getString("dbOpenDashboard"), this);
    open.setDefault(true);
    open.setIndex(200);
    addActionDefinition(open);
    
    enableStatus();
    updateStatus(getDashboard().getType());
  }
  
  /**
   * The relative type shows the "relative" resource string, and any other type value shows
   * "absolute".
   */
  private void updateStatus(int type)
  {
    setStatus(type, type == Dashboard.TYPE_RELATIVE ? Cres.get().getString("relative") : Cres.get().getString("absolute"));
  }
  
  protected String getCurrentValidityExpression()
  {
    return getDashboard().getValidityExpression();
  }
  
  protected List<ValidityListenerInfo> getCurrentValidityListeners()
  {
    return getDashboard().getValidityListeners();
  }
  
  /**
   * An action already present under the launch name is never replaced. If it is an
   * OpenDashboardAction only its description is refreshed from toString, otherwise it is left as
   * is, so repeated installs into the same context add no second action.
   */
  protected void install(ServerContext context) throws ContextException
  {
    Log.REPORTS.debug("Installing '" + this + "' open dashboard action to " + context.getPath());
    
    // Launch actions are installed only for relative dashboards
    if (getDashboard().getType() != Dashboard.TYPE_RELATIVE)
    {
      return;
    }
    
    ActionDefinition existingAction = context.getActionDefinition(getLaunchActionName());
    
    if (existingAction != null)
    {
      if (existingAction instanceof OpenDashboardAction)
      {
        OpenDashboardAction launchAction = (OpenDashboardAction) existingAction;
        launchAction.setDescription(toString());
      }
      
      return;
    }
    
    OpenDashboardAction launchAction =
        new OpenDashboardAction(getLaunchActionName(), toString(), this);
    launchAction.setIcon("st_dashboard");
    launchAction.setPermissions(getInstallPermissions(context));
    launchAction.setIndex(-110);
    context.addActionDefinition(launchAction);
  }
  
  /**
   * Removal checks neither the dashboard type nor onDestroy, so it also clears a launch action
   * from a dashboard that is no longer relative.
   */
  protected void uninstall(ServerContext context, boolean onDestroy) throws ContextException
  {
    Log.REPORTS.debug("Uninstalling '" + this + "' open dashboard action from " + context.getPath());
    
    context.removeActionDefinition(getLaunchActionName());
  }
  
  private String getLaunchActionName()
  {
    return getLaunchActionName(getUserContext().getUser().getName(), getName());
  }
  
  /**
   * Builds the name shared by install and uninstall: user "admin" with dashboard "main" gives
   * "dashboard_admin_main".
   */
  public static String getLaunchActionName(String username, String dashboardName)
  {
    return LAUNCH_ACTION_PREFIX + username + "_" + dashboardName;
  }
  
  /**
   * Reads the bean from the childInfo variable with the context manager's caller controller, not
   * the caller of any request.
   */
  public Dashboard getDashboard()
  {
    return (Dashboard) getVariableObject("childInfo",
        getContextManager().getCallerController());
  }
  
  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value)
      throws ContextException
  {
    // The old bean must be read before super.setVchildInfo stores the new value, because
    // afterwards getDashboard returns the new one.
    Dashboard oldDashboard = getDashboard();
    Dashboard newDashboard =
        DataTableConversion.beanFromTable(value, Dashboard.class, Dashboard.FORMAT, true);
    
    // Expressions and listeners of non-relative dashboards count as null. Switching from relative
    // to absolute therefore passes null as the new value and the old expression as the previous
    // one.
    String newValidityExpression =
        newDashboard.getType() == Dashboard.TYPE_RELATIVE ? newDashboard.getValidityExpression() : null;
    String oldValidityExpression =
        oldDashboard.getType() == Dashboard.TYPE_RELATIVE ? oldDashboard.getValidityExpression() : null;
    
    boolean describedAnew = !Util.equals(newDashboard.getDescription(), oldDashboard.getDescription());
    // When the description changes, the old expression is passed with null as the new value before
    // storing. The later call then gets null as the previous value, so the new expression is
    // applied from scratch.
    if (describedAnew)
    {
      updateValidityExpression(null, oldValidityExpression);
    }
    
    super.setVchildInfo(def, caller, request, value);
    
    // After the removal above, every target is installed again.
    updateValidityExpression(newValidityExpression, describedAnew ? null : oldValidityExpression);
    
    List<ValidityListenerInfo> newValidityListeners =
        newDashboard.getType() == Dashboard.TYPE_RELATIVE ? newDashboard.getValidityListeners() : null;
    List<ValidityListenerInfo> oldValidityListeners =
        oldDashboard.getType() == Dashboard.TYPE_RELATIVE ? oldDashboard.getValidityListeners() : null;
    updateValidityListeners(newValidityListeners, oldValidityListeners);
    
    updateStatus(newDashboard.getType());
  }
  
  public DataTable callFparameters(FunctionDefinition def, CallerController<ServerCallerData> caller,
      RequestController request, DataTable parameters) throws ContextException
  {
    // Reached through the binding on DashboardElement's parameters field. An unknown type throws;
    // otherwise a fresh table in that type's wrapper format is filled from the element's current
    // parameters.
    DataRecord rec = parameters.rec();
    String type = rec.getString("type");
    DataTable original = rec.getDataTable("parameters");
    
    ActionCommandWrapper wrapper = ActionCommandWrapper.getWrapper(type);
    if (wrapper == null)
    {
      throw new ContextException("Unsupported element type: " + type);
    }
    DataTable res = new DataTable(wrapper.getFormat(), true);
    DataTableReplication.copy(original, res);
    return res;
  }
}
