/*
 * Builds the IP SLA summary dashboard. The base builder creates the dashboard for each user, and
 * addElements places two query tables in the left column and the alerts log in the right one.
 */
package com.renretec.linkserver.plugin.context.ipsla.dashboards;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.dashboards.DashboardContext;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaContextPlugin;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaHelper;
import com.renretec.linkserver.plugin.context.ipsla.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.dashboard.DashboardBuilder;

/**
 * The IP SLA summary: tests with problems, the overview of all tests and the alerts.
 */
public class DashboardSummary extends IpSlaDashboardBuilder
{
  public DashboardSummary(Group group)
  {
    super(group, IpSlaContextPlugin.DASHBOARD_SUMMARY, Lres.get().getString("dashboardSummary"));
  }
  
  @Override
  protected void addElements(String username, DashboardContext dashboardContext) throws ContextException
  {
    // Column 0 holds the problem tests (medium, 300 high) above the overview of all tests (large,
    // 400 high). Column 1 holds only the alerts log.
    add(username, dashboardContext, IpSlaHelper.createQueryElement(Lres.get().getString("testsWithProblems"), IpSlaContextPlugin.QUERY_TESTS_WITH_PROBLEMS), 0, MEDIUM);
    add(username, dashboardContext, IpSlaHelper.createQueryElement(Lres.get().getString("testsOverview"), IpSlaContextPlugin.QUERY_TESTS_OVERVIEW), 0, LARGE);
    add(username, dashboardContext, new DashboardBuilder.AlertsLog(), 1, LARGE);
  }
}
