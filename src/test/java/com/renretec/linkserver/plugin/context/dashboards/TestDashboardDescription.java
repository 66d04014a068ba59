/*
 * Checks that a relative dashboard whose validity expression covers a virtual device adds its
 * launch action to that device. It also checks that changing the dashboard's description through
 * its childInfo variable keeps the action there with the new description. The device is made
 * before the dashboard, so the action must appear as soon as the dashboard is created, and both
 * are removed in the finally block whichever assertion fails.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * A relative dashboard's open action stays in the contexts it applies to when the dashboard's
 * description changes, and is described anew.
 */
public class TestDashboardDescription extends ServerTestCase
{
  public TestDashboardDescription()
  {
    super(ServerTestCase.SetupType.NORMAL);
  }
  
  public void testDescriptionChangeKeepsOpenAction() throws Exception
  {
    DefaultDeviceContext device = createVirtualDevice("dashDescDevice");
    
    Dashboard dashboard = new Dashboard("dashDesc", "Dashboard");
    dashboard.setType(Dashboard.TYPE_RELATIVE);
    dashboard.setValidityExpression(TestDashboards.createDeviceIpValidityExpression());
    DashboardContext dashboardContext = DashboardManager.get().create("admin", dashboard);
    
    try
    {
      // The name comes from the dashboard context's own helper, built from owner and dashboard
      // name, so it is not spelled out here.
      String action = DashboardContext.getLaunchActionName("admin", "dashDesc");
      assertNotNull(device.getActionDefinition(action));
      
      dashboardContext.setVariableField("childInfo", "description", "Dashboard Renamed", Server.getCallerController());
      
      assertNotNull(device.getActionDefinition(action));
      assertEquals("Dashboard Renamed", device.getActionDefinition(action).getDescription());
    }
    finally
    {
      // The server is shared by the tests: other tests' virtual devices must not keep this
      // dashboard.
      DashboardManager.get().delete("admin", "dashDesc");
      deleteVirtualDevice(device);
    }
  }
}
