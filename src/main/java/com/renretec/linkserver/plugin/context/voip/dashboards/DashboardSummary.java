/*
 * Defines the VoIP summary dashboard. The constructor registers it under the plug-in's summary
 * name with a localized title. addElements fills it with the overview query, the call managers
 * query and the alerts log, each placed through the inherited add with the user's name and
 * dashboard context.
 */
package com.renretec.linkserver.plugin.context.voip.dashboards;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.dashboards.DashboardContext;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaHelper;
import com.renretec.linkserver.plugin.context.netmanagement.dashboard.DashboardBuilder;
import com.renretec.linkserver.plugin.context.voip.Lres;
import com.renretec.linkserver.plugin.context.voip.VoipContextPlugin;

/**
 * The VoIP summary: the voice quality measured by each router's jitter tests, the call managers with their
 * unregistered and deceased phones, and the alerts.
 */
public class DashboardSummary extends VoipDashboardBuilder
{
  public DashboardSummary(Group group)
  {
    super(group, VoipContextPlugin.DASHBOARD_SUMMARY, Lres.get().getString("dashboardSummary"));
  }
  
  /**
   * Adds the elements in this order. The two query elements share the integer argument 0 and the
   * alerts log takes 1. The overview and the log get LARGE and the call managers get MEDIUM.
   */
  @Override
  protected void addElements(String username, DashboardContext dashboardContext) throws ContextException
  {
    add(username, dashboardContext, IpSlaHelper.createQueryElement(Lres.get().getString("overview"), VoipContextPlugin.QUERY_OVERVIEW), 0, LARGE);
    add(username, dashboardContext, IpSlaHelper.createQueryElement(Lres.get().getString("callManagers"), VoipContextPlugin.QUERY_CALL_MANAGERS), 0, MEDIUM);
    add(username, dashboardContext, new DashboardBuilder.AlertsLog(), 1, LARGE);
  }
}
