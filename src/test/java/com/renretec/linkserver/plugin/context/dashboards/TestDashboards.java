/*
 * Integration test checking that a device's "manage" action walks through a dashboard whose
 * validity expression matches virtual devices. It logs in as admin, then creates a virtual device
 * and a dashboard with a system tree element followed by an event log element. Stepping the action
 * must yield showSystemTree, showEventLog and activateDashboard, in that order. After the
 * dashboard is deleted, a new manage action must start with editProperties instead. Every call
 * except the delete uses the caller built in setUp.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.command.ShowEventLog;
import com.renretec.aggregate.common.action.command.ShowSystemTree;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ActionTestCase;
import com.renretec.linkserver.action.ServerActionDirectory;
import com.renretec.linkserver.action.ServerActionManager;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;

import org.junit.Before;

public class TestDashboards extends ActionTestCase
{
 /**
  * Shared between the event log element and the assertion, so the command's eventList must equal
  * this exact table.
  */
 private static final DataTable EVENT_LIST_PARAMETER = new DataTable(EntityList.FORMAT);
 
 private static final String DEVICE_NAME = "dashTestDevice";
 
 private CallerController caller;
 
 private static final String SYSTEM_TREE_ROOT = "testRoot1";
 
 static
 {
  // One record naming context "context1" and entity "entity11".
  final DataRecord rec = EVENT_LIST_PARAMETER.addRecord();
  rec.setValue("context", "context1");
  rec.setValue("entity", "entity11");  
 }
 
 public TestDashboards() throws Exception
 {
  super(ServerTestCase.SetupType.NORMAL);
  
  // Both plugins are registered with the fixture in the constructor, before setUp runs.
  getFixture().addPluginToLoad("com.renretec.linkserver.plugin.context.dashboards");
  getFixture().addPluginToLoad("com.renretec.linkserver.plugin.device.virtual");
 }
  
 @Override
 @Before
 public void setUp() throws Exception
 {
  super.setUp();
  
  Server.getPluginDirector().createNewPlugin("com.renretec.linkserver.plugin.device.virtual");
  final ServerCallerData callerData = new ServerCallerData();
  // The caller's data gets its own action manager, built over the test's action caller controller
  // and the server context manager.
  final ActionManager actionManager = new ServerActionManager(new ServerActionDirectory(actionTestCallerController, getServer().getContextManager()));
  callerData.setActionManager(actionManager);
  
  caller = new DefaultCallerController(callerData);
  
  final Context rc = getServer().getContextManager().getRoot();
  // The login makes the caller the "admin" user, whose dashboards context is used below.
  rc.callFunction("login", caller, new Object[]{"admin", "admin"});
 }
 
 public void testActivateDashboard() throws Exception
 {
  final DefaultDeviceContext deviceCtx = createVirtualDevice(DEVICE_NAME);
  
  final String path = ContextUtils.dashboardsContextPath("admin");
  final ServerContext dashboardsCtx = getServerContext(path);
  
  final String dashName = "testDashboard";
  
  final Dashboard dashboard = new Dashboard(dashName, dashName);  
  // Matches any context whose type string starts with the virtual device type, so the device
  // created above qualifies.
  String validityExpression = createDeviceIpValidityExpression();
  dashboard.setValidityExpression(validityExpression); 
  dashboard.setType(0);
  
  // The bean is converted to a one-row table in Dashboard.FORMAT, as the "create" function
  // expects.
  dashboardsCtx.callFunction("create", getCaller(), DataTableConversion.beanToTable(dashboard, Dashboard.FORMAT, true));
  
  // The child is looked up by the dashboard's name, which is the same string used for creating and
  // deleting it.
  final Context dashboardCtx = dashboardsCtx.getChild(dashboard.getName(), getCaller());  
  
  {
    final DataTable params = new DataTable(ShowSystemTree.CFT_SHOW_SYSTEM_TREE);
    DataRecord rec = params.addRecord();
    rec.setValue("root", SYSTEM_TREE_ROOT);
    
    final GenericActionCommand showTree = new ShowSystemTree("", params);
    // Both elements use location (1, 0). The assertions below expect them in the order they are
    // added here.
    final WindowLocation location = new WindowLocation(1, 0);
    addDashboardElement((DashboardContext) dashboardCtx, new DashboardElement(location, showTree));
  }
  
  {
    final DataTable editDataparams = new DataTable(ShowEventLog.CFT_SHOW_EVENT_LOG);
    DataRecord rec = editDataparams.addRecord();
    rec.setValue("eventList", EVENT_LIST_PARAMETER);
    
    final GenericActionCommand showReport = new ShowEventLog("", editDataparams); 
    
    final WindowLocation location = new WindowLocation(1, 0);
    addDashboardElement((DashboardContext) dashboardCtx, new DashboardElement(location, showReport));
  }
  
  runActionAndCheckDashboardActivation(deviceCtx);
  
  // The delete runs with the server's caller controller, not the logged-in test caller.
  dashboardsCtx.callFunction("delete", Server.getCallerController(),  new Object[]{dashName});
  
  // With no dashboard left to match, manage is expected to open device properties.
  runActionAndCheckEditPropertiesInvoked(deviceCtx);  
 }
 
 /**
  * For the virtual device type this yields an expression of the form startsWith({.:#type},
  * "<type>").
  */
 public static String createDeviceIpValidityExpression()
 {
  final String type = ContextUtils.createType(DeviceContext.class, "virtual");
  final String validityExpression = "startsWith({.:#type}, \"" + type + "\")";
  return validityExpression;
 }

 private void runActionAndCheckEditPropertiesInvoked(DefaultDeviceContext deviceCtx) throws ContextException
 {
  final ActionIdentifier actionId = ActionUtils.initAction(deviceCtx, "manage", new ServerActionInput(), null, new ActionExecutionMode(3), getCaller());
  GenericActionResponse actionResponse = null;

  // The first step has no earlier response to send, so it passes null.
  GenericActionCommand cmd = ActionUtils.stepAction(deviceCtx, actionId, actionResponse, getCaller());
  
  // A null command means the action ended without issuing anything.
  if (cmd == null)
    throw new IllegalStateException("Did not receive expected command");
    
  final String type = cmd.getType();
  assertEquals("editProperties",type);  
 }

 public void addDashboardElement(DashboardContext dashboardContext, DashboardElement element) throws DataTableException, ContextException
 {
   dashboardContext.addVariableRecord("elements", getCaller(), DataTableConversion.beanToRecord(element, DashboardElement.FORMAT, true, false));
 }

 /**
  * Three steps are expected: one per dashboard element in insertion order, then the activation of
  * the dashboard itself. Any other type or order fails an assertion.
  */
 private void runActionAndCheckDashboardActivation(ServerContext deviceContext) throws ContextException
 {
  final ActionIdentifier actionId = ActionUtils.initAction(deviceContext, "manage", new ServerActionInput(), null, new ActionExecutionMode(3), getCaller());
  GenericActionResponse actionResponse = null;
  
  {
    final GenericActionCommand cmd = ActionUtils.stepAction(deviceContext, actionId, actionResponse, getCaller());
    
    if (cmd == null)
      throw new IllegalStateException("Did not receive expected command");
    
    final String type = cmd.getType();
    assertEquals("showSystemTree", type);
    
    // The parameters arrive as a table whose first record carries the configured root.
    final String root = cmd.getParameters().rec().getString("root");
    assertEquals(SYSTEM_TREE_ROOT, root);
    
    // An empty response acknowledges the tree command, and the same response object is reused for
    // both later steps.
    actionResponse = new GenericActionResponse(null);
  }
  
  {
    final GenericActionCommand cmd = ActionUtils.stepAction(deviceContext, actionId, actionResponse, getCaller());
    
    if (cmd == null)
      throw new IllegalStateException("Did not receive expected command");
    
    final String type = cmd.getType();
    assertEquals("showEventLog", type);
    
    final DataTable eventList = cmd.getParameters().rec().getDataTable("eventList");
    // Equality is checked on the whole table against the static parameter.
    assertEquals(EVENT_LIST_PARAMETER, eventList);
  }
  
  {
    final GenericActionCommand cmd = ActionUtils.stepAction(deviceContext, actionId, actionResponse, getCaller());
    
    if (cmd == null)
      throw new IllegalStateException("Did not receive expected command");
    
    final String type = cmd.getType();
    assertEquals("activateDashboard", type);
  }  
 }

 /**
  * Null until setUp has built and logged in the caller.
  */
 public CallerController getCaller()
 {
   return caller;
 }
}
