/*
 * Builds the per-device IP SLA dashboard. createDashboard makes it relative, titles it with the
 * description of the context it is opened on, and limits it to devices matching the helper's
 * validity expression. addElements fills the left column with the device's test table and the two
 * jitter detail queries, and the right column with one chart widget per name the helper lists.
 */
package com.renretec.linkserver.plugin.context.ipsla.dashboards;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.linkserver.plugin.context.dashboards.DashboardContext;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElementBuilder;
import com.renretec.linkserver.plugin.context.dashboards.WidgetElementBuilder;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaContextPlugin;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaHelper;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaTestsContext;
import com.renretec.linkserver.plugin.context.ipsla.Lres;

/**
 * The IP SLA tests of one router (a relative dashboard, opened on devices that have IP SLA tests): its tests,
 * the details of its jitter tests and the charts of its statistics.
 */
public class DashboardTest extends IpSlaDashboardBuilder
{
  public DashboardTest(Group group)
  {
    super(group, IpSlaContextPlugin.DASHBOARD_TEST, Lres.get().getString("dashboardTest"));
  }
  
  @Override
  protected Dashboard createDashboard()
  {
    Dashboard dashboard = super.createDashboard();
    // The title is an expression, so each opened dashboard shows the description of its own
    // context.
    dashboard.setTitle("{.#description}");
    dashboard.setType(Dashboard.TYPE_RELATIVE);
    dashboard.setValidityExpression(IpSlaHelper.getValidityExpression());
    return dashboard;
  }
  
  @Override
  protected void addElements(String username, final DashboardContext dashboardContext) throws ContextException
  {
    EditExpressionData tests = new EditExpressionData(Lres.get().getString("tests"), null)
    {
      @Override
      protected String constructExpression(String username)
      {
        // The expression calls the tests function of the user's IP SLA context with the current
        // context ({.:}) as argument, giving that device's tests. No format is set, so describe
        // leaves the expression unchanged.
        return "{" + IpSlaContextPlugin.contextPath(username) + ":" + IpSlaTestsContext.F_DEVICE_TESTS + "({.:})}";
      }
    };
    add(username, dashboardContext, tests, 0, MEDIUM);
    
    DashboardElementBuilder builder = IpSlaHelper.createQueryElement(Lres.get().getString("jitterDetails"), IpSlaContextPlugin.QUERY_JITTER_DETAILS, "{.:}");
    // The element is valid only when the current context has the latest jitter operation variable,
    // so devices without jitter tests do not show it.
    builder.setValidityExpression("hasVariable({.:}, '" + IpSlaHelper.T_LATEST_JITTER_OPER + "')");
    add(username, dashboardContext, builder, 0, MEDIUM);
    
    builder = IpSlaHelper.createQueryElement(Lres.get().getString("icmpJitterDetails"), IpSlaContextPlugin.QUERY_ICMP_JITTER_DETAILS, "{.:}");
    builder.setValidityExpression("hasVariable({.:}, '" + IpSlaHelper.T_LATEST_ICMP_JITTER_OPER + "')");
    add(username, dashboardContext, builder, 0, MEDIUM);
    
    for (String widget : IpSlaHelper.getWidgetNames())
    {
      builder = new WidgetElementBuilder(Lres.get().getString(widget), widget);
      // Each widget gets its own validity expression, so charts whose data the device lacks are
      // left out.
      builder.setValidityExpression(IpSlaHelper.getWidgetValidityExpression(widget));
      add(username, dashboardContext, builder, 1, MEDIUM);
    }
  }
}
