/*
 * Abstract base for dashboard resource builders, plus two reusable dashboard elements that are
 * resolved per user: an alerts event log and a device groups tree. The constructor forwards
 * everything to DefaultResourceBuilder with its final flag fixed to true. Each element supplies
 * its command through buildActionCommand, titled with the localized string passed to its
 * constructor.
 */
package com.renretec.linkserver.plugin.context.netmanagement.dashboard;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.command.ShowEventLog;
import com.renretec.aggregate.common.action.command.ShowSystemTree;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElementBuilder;

public abstract class DashboardBuilder  extends DefaultResourceBuilder
{
  public DashboardBuilder(String contextPattern, String name, String typeDescription, String category, String description)
  {
    super(contextPattern, name, typeDescription, category, description, true);
  }
  
  public static class AlertsLog extends DashboardElementBuilder
  {
    protected GenericActionCommand buildActionCommand(String username)
    {
      // The event filter path is built for this user with the filter name "alerts", so each user's
      // log reads that user's own alerts filter.
      return new ShowEventLog(getTitle(), ContextUtils.eventFilterContextPath(username, "alerts"), false, true, true);
    }
    public AlertsLog()
    {
      super(Cres.get().getString("alerts"));
    }
  }
  
  public static class DeviceGroupsTree extends DashboardElementBuilder
  {
    protected GenericActionCommand buildActionCommand(String username)
    {
      ServerContext groupsContext = Server.getContextManager().get(ContextUtils.deviceGroupsContextPath(username), Server.getCallerController()
          );
      // Returns null when no device groups context is found for this user under the current caller
      // controller, so callers of buildActionCommand must handle a missing command.
      if (groupsContext == null)
      {
        return null;
      }
      
      ShowSystemTree groups = new ShowSystemTree(getTitle(), groupsContext);
      groups.setRelatedActions(false);
      return groups;
    }
    
    public DeviceGroupsTree()
    {
      super(Cres.get().getString("groups"));
    }
  }
}
