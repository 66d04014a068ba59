/*
 * Creates a virtual device and a widget whose validity expression matches virtual device types. It
 * then takes one step of the launch action the widget adds to the device, under an admin caller
 * with its own action manager. The step must be a launchWidget command carrying the device as
 * default context and the widget's prepared template, and renaming the widget must rename the
 * action. Widget and device are removed in finally.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.linkserver.action.ActionTestCase;
import com.renretec.linkserver.action.ServerActionDirectory;
import com.renretec.linkserver.action.ServerActionManager;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * A widget made through the widget manager keeps its template in its context; a widget valid for
 * virtual devices gives each of them an action launching it on the device, which stays there when
 * the widget's description changes.
 */
public class TestWidgetContexts extends ActionTestCase
{
  /**
   * Made and logged in as admin in setUp; every action call in the test runs under it.
   */
  private CallerController caller;
  
  public TestWidgetContexts()
  {
    super(ServerTestCase.SetupType.NORMAL);
  }
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    ServerCallerData callerData = new ServerCallerData();
    // The caller gets an action manager of its own, which initAction and stepAction below rely on.
    callerData.setActionManager(new ServerActionManager(new ServerActionDirectory(actionTestCallerController, getServer().getContextManager())));
    caller = new DefaultCallerController(callerData);
    // Logs the caller in as admin before any test uses it.
    getServer().getContextManager().getRoot().callFunction("login", caller, new Object[] { "admin", "admin" });
  }
  
  public void testLaunchOnDevice() throws Exception
  {
    DefaultDeviceContext device = createVirtualDevice("widgetTestDevice");
    
    WidgetTemplate template = new WidgetTemplate();
    template.setScriptPrefix("widgetTest");
    Widget widget = new Widget("widgetTest", "Widget Test");
    widget.setTemplate(template);
    // The device made above is virtual, so its type starts with device.virtual and it gets the
    // launch action.
    widget.setValidityExpression("startsWith({.:#type}, \"device.virtual\")");
    WidgetContext widgetContext = WidgetManager.get().create("admin", widget);
    
    try
    {
      assertTrue(widgetContext.getWidget().prepareTemplate().contains("scriptPrefix=\"widgetTest\""));
      
      // The action name is built from the owner and the widget name.
      String action = "widget_admin_widgetTest";
      ActionIdentifier id = ActionUtils.initAction(device, action, new ServerActionInput(), null, new ActionExecutionMode(3), caller);
      // A single step yields the action's first command.
      GenericActionCommand cmd = ActionUtils.stepAction(device, id, null, caller);
      assertEquals("launchWidget", cmd.getType());
      assertEquals(device.getPath(), cmd.getParameters().rec().getString("defaultContext"));
      // This is the same prepared template whose scriptPrefix was checked above.
      assertEquals(widgetContext.getWidget().prepareTemplate(), cmd.getParameters().rec().getString("template"));
      
      widgetContext.setVariableField("childInfo", "description", "Widget Test Renamed", caller);
      assertEquals("Widget Test Renamed", device.getActionDefinition(action).getDescription());
    }
    finally
    {
      WidgetManager.get().delete("admin", "widgetTest");
      deleteVirtualDevice(device);
    }
  }
}
