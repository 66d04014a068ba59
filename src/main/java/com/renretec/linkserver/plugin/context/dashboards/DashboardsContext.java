/*
 * Lists a user's dashboards as editable children, each built as a DashboardContext for the owning
 * user. Loading the class also registers a default "alerts" resource for every user's dashboards
 * path. Its build step creates the dashboard through DashboardManager first and only then attaches
 * two elements to the returned context.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.action.command.ShowEventLog;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.user.UserContext;

/**
 * This class represents a context which holds a user's dashboard definitions.
 */
public class DashboardsContext extends EditableChildrenContext
{
  private static final String DASHBOARD_ALERTS = "alerts";
  
  static
  {
    String pattern = ContextUtils.dashboardsContextPath("%");
    
    // The resource name "alerts" also becomes the dashboard name through getName() in build.
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, DASHBOARD_ALERTS, Cres.get().getString("dashboard"),
        Cres.get().getString("rcCore"), Cres.get().getString("alerts"), true)
    {
      public void build(String username) throws ContextException
      {
        DashboardManager dashboardManager = DashboardManager.get();
        Dashboard dashboard = new Dashboard(getName(), getDescription());
        DashboardContext dashboardContext = dashboardManager.create(username, dashboard);
        
        // The first element, at location (0, 0), shows the user's "alerts" event filter. The
        // second, at (2, 0), edits the result of executing the user's "activeAlerts" query.
        ShowEventLog alerts = new ShowEventLog(Lsres.get().getString("alRecentAlerts"),
            ContextUtils.eventFilterContextPath(username, "alerts"), true, true, true);
        dashboardManager.addElement(dashboardContext, new DashboardElement(new WindowLocation(0, 0), alerts));
        
        EditData activeAlerts = new EditData(Lsres.get().getString("sqlActiveAlerts"), "st_alert",
            "{" + ContextUtils.queryContextPath(username, "activeAlerts") + ":"
                + "execute" + "()}",
            Long.valueOf(60000L));
        dashboardManager.addElement(dashboardContext, new DashboardElement(new WindowLocation(2, 0), activeAlerts));
      }
    });
  }

  private final UserContext userContext;
  
  public DashboardsContext(UserContext userContext)
  {
    // Children use Dashboard.FORMAT as their properties format, matching the childInfo variable
    // each DashboardContext adds.
    super("dashboards", Cres.get().getString("dashboard"), DashboardContext.class, Dashboard.FORMAT);
    this.userContext = userContext;
    
    setDescription(Cres.get().getString("dashboards"));
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();

    addCreateAction(true, null, "ls_dashboards_properties");
    
    allowGrouping(Lsres.get().getString("dbDashboardGroups"));
    
    setIconId("st_dashboards");
    addHelpAction("ls_conref_dashboards");
  }
  
  /**
   * Every child is a DashboardContext tied to this container's user context, whatever readOnly or
   * type say.
   */
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type)
  {
    return new DashboardContext(userContext, cname);
  }
}
