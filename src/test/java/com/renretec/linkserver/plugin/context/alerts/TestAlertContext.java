/*
 * Both tests work on the single alert made by AlertsTestHelper and delete it at the end. The first
 * gives the alert a corrective action that calls the users context's create action with register
 * input. It then fires the debug test event bound to the alert and polls until the new user's
 * context exists. The second binds a delayed variable trigger to the debug test variable and moves
 * the value above the threshold, below it and above it again. It checks that activation waits a
 * full delay after the condition holds again.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * An alert runs its corrective actions as its owner, and a variable trigger's activation delay
 * starts again when the condition stops holding before it elapsed.
 */
public class TestAlertContext extends ServerTestCase
{
  private static final String CORRECTIVE_USER = "correctiveuser";
  
  public TestAlertContext()
  {
    super(SetupType.NORMAL);
  }
  
  public void testCorrectiveActionRuns() throws Exception
  {
    AlertContext ac = AlertsTestHelper.createAlert();
    
    // The users context's "create" action registers the user given in its "parameters" input.
    DataTable register = new DataTable(getServerContext("").getFunctionDefinition("register").getInputFormat(), new Object[] { CORRECTIVE_USER, "secret1", "secret1" });
    // The action input is a one-row table whose single "parameters" field holds the register
    // table, which is built from the register function's own input format.
    DataTable input = new DataTable(new TableFormat(1, 1, "<parameters><T>"), new Object[] { register });
    DataTable actions = new DataTable(AlertContext.VFT_CORRECTIVE_ACTIONS);
    actions.addRecord().addString("users").addString("create").addDataTable(input).addString("").addBoolean(false);
    ac.setVariable("correctiveActions", getCaller(), actions);
    
    AlertManager.get().addEventTrigger(ac, new EventTrigger("debug", "test"));
    
    getServerContext("debug").fireEvent("test", "", 1);
    
    // Polls every 100 ms for up to 10 s, because the corrective action runs after fireEvent
    // returns.
    TestUtils.wait(10000, 100, "Corrective action did not run", new Condition()
    {
      @Override
      public boolean check()
      {
        return getServerContext(ContextUtils.userContextPath(CORRECTIVE_USER)) != null;
      }
    });
    
    getServerContext("users").removeChild(CORRECTIVE_USER);
    AlertsTestHelper.deleteAlert();
  }
  
  public void testInterruptedDelayStartsAgain() throws Exception
  {
    // Resets the watched field first, so a value left above 5000 by an earlier test cannot start
    // the delay before the trigger is set up.
    getServerContext("debug").setVariableField("test", "int", 0, Server.getCallerController());
    
    final AlertContext ac = AlertsTestHelper.createAlert();
    
    VariableTrigger vt = new VariableTrigger("debug", "test", "{int} > 5000");
    vt.setDelay(1500);
    vt.setPeriod(100);
    AlertManager.get().addVariableTrigger(ac, vt);
    
    getServerContext("debug").setVariableField("test", "int", 7000, Server.getCallerController());
    Thread.sleep(700);
    getServerContext("debug").setVariableField("test", "int", 0, Server.getCallerController());
    Thread.sleep(700);
    getServerContext("debug").setVariableField("test", "int", 7000, Server.getCallerController());
    // The value goes above 5000 at 0 s, drops to 0 at 0.7 s, and rises above 5000 again at 1.4 s,
    // with the check at 2.4 s. Without the drop, the 1.5 s delay would have ended at 1.5 s; with
    // it, the delay now ends near 2.9 s.
    Thread.sleep(1000);
    
    // 2.4 s after the condition first held, but only 1 s after it holds again.
    assertEquals(AlertContext.STATUS_NORMAL, ac.getStatus().getStatus());
    
    // Waits up to 5 s for the restarted delay to run out and the status to turn active.
    TestUtils.wait(5000, 100, "Alert not active", new Condition()
    {
      @Override
      public boolean check() throws ContextException
      {
        return ac.getStatus().getStatus() == AlertContext.STATUS_ACTIVE;
      }
    });
    
    AlertsTestHelper.deleteAlert();
  }
}
