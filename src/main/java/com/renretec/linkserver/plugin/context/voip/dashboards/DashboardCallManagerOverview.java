/*
 * Builds the relative dashboard for one call manager. The dashboard resolves against the context
 * it is opened on and is offered only where the VoIP validity expression holds. The left column
 * gets queries for the call manager's statistics and connected phones, plus the incoming and
 * outgoing test widgets. The right column gets one chart widget for each entry in WIDGETS.
 */
package com.renretec.linkserver.plugin.context.voip.dashboards;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.linkserver.plugin.context.dashboards.DashboardContext;
import com.renretec.linkserver.plugin.context.dashboards.WidgetElementBuilder;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaHelper;
import com.renretec.linkserver.plugin.context.voip.Lres;
import com.renretec.linkserver.plugin.context.voip.VoipContextPlugin;
import com.renretec.linkserver.plugin.context.voip.VoipHelper;

/**
 * One call manager (a relative dashboard, opened on the devices that run a call manager): its phones by state,
 * the phones connected to it, the charts of its statistics and the IP SLA tests to and from it.
 */
public class DashboardCallManagerOverview extends VoipDashboardBuilder
{
  /**
   * Each pair gives a widget identifier first and then the resource key of its title; the loop
   * below reads them in that order.
   */
  private static final String[][] WIDGETS = { { VoipContextPlugin.WIDGET_CALL_MANAGER_STATISTICS, "widgetCallManagerStatsChart" },
      { VoipContextPlugin.WIDGET_CALL_MANAGER_JITTER, "widgetCallManagerJitterChart" }, { VoipContextPlugin.WIDGET_CALL_MANAGER_LATENCY, "widgetCallManagerLatencyChart" },
      { VoipContextPlugin.WIDGET_CALL_MANAGER_MOS, "widgetCallManagerMosChart" }, { VoipContextPlugin.WIDGET_CALL_MANAGER_PACKET_LOSS, "widgetCallManagerPacketLossChart" } };
  
  public DashboardCallManagerOverview(Group group)
  {
    super(group, VoipContextPlugin.DASHBOARD_CALL_MANAGER_OVERVIEW, Lres.get().getString("dashboardCallManagerOverview"));
  }
  
  @Override
  protected Dashboard createDashboard()
  {
    Dashboard dashboard = super.createDashboard();
    // The title is the description of the context the dashboard is opened on.
    dashboard.setTitle("{.#description}");
    // A relative dashboard resolves "." to the context it is opened on, which is why the queries
    // below pass "{.:}".
    dashboard.setType(Dashboard.TYPE_RELATIVE);
    dashboard.setValidityExpression(VoipHelper.getValidityExpression());
    return dashboard;
  }
  
  @Override
  protected void addElements(String username, DashboardContext dashboardContext) throws ContextException
  {
    // Column 0 holds the query and test elements, and column 1 holds the charts added in the loop
    // below. The connected-phones query gets the large size, and the rest use the medium size.
    add(username, dashboardContext, IpSlaHelper.createQueryElement(Lres.get().getString("callManagerStats"), VoipContextPlugin.QUERY_CALL_MANAGER_STATISTICS, "{.:}"), 0, MEDIUM);
    add(username, dashboardContext, IpSlaHelper.createQueryElement(Lres.get().getString("callManagerConnectedPhones"), VoipContextPlugin.QUERY_CALL_MANAGER_CONNECTED_PHONES, "{.:}"), 0,
        LARGE);
    add(username, dashboardContext, VoipHelper.createIncomingTestsWidget(), 0, MEDIUM);
    add(username, dashboardContext, VoipHelper.createOutgoingTestsWidget(), 0, MEDIUM);
    
    for (String[] widget : WIDGETS)
    {
      // The chart titles come from the VoIP bundle, and the widget identifiers come from the
      // plugin's constants.
      add(username, dashboardContext, new WidgetElementBuilder(Lres.get().getString(widget[1]), widget[0]), 1, MEDIUM);
    }
  }
}
