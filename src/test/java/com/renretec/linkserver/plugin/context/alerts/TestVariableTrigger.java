/*
 * Tests variable-based alert triggers that watch the "int" field of the debug context's "test"
 * variable. Each test creates an alert, attaches a VariableTrigger, changes the field through
 * setVariableField, and checks results after fixed waits. A listener on "alertnotify" stores a
 * notification and releases a one-shot latch. The private helpers read the alert's
 * "variableTriggerStatus" details and the debug context's "activeAlerts" table. testFlapping
 * drives the field from a separate ValueChanger thread that it interrupts to stop.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.util.Holder;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.DebugContext;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestVariableTrigger extends ServerTestCase
{
  
  /**
   * Seconds per wait step; at 2 s, one step is under the trigger's 3000 ms delays and two steps (4
   * s) exceed them, which the variable trigger test depends on.
   */
  private static final int DELAY = 2;
  
  public TestVariableTrigger() throws Exception
  {
    super(SetupType.NORMAL);
  }
  
  public void testVariableTrigger() throws Exception
  {
    AlertContext ac = AlertsTestHelper.createAlert();
    
    // Variable trigger
    
    VariableTrigger vt = new VariableTrigger("debug", "test", "{int} > 5000");
    // With a 3000 ms delay, setting 7000 at time 0 must not notify by the 2 s check but must by
    // the 4 s check; the deactivator's 3000 ms delay is checked the same way.
    vt.setDelay(3000);
    vt.setPeriod(100);
    vt.setDeactivator("{int} < 2000");
    vt.setDeactivationDelay(3000);
    
    AlertManager.get().addVariableTrigger(ac, vt);
    
    final CountDownLatch latch = new CountDownLatch(1);
    final Holder<Event> h = new Holder<>();
    
    ac.addEventListener("alertnotify", new ServerEventListener()
      {
        
        @Override
        public void handle(Event ev) throws EventHandlingException
        {
          h.put(ev);
          latch.countDown();
        }
      });
    
    // Nothing has changed yet, so this first wait should time out with no notification.
    latch.await(DELAY, TimeUnit.SECONDS);
    
    assertNull(h.get());
    
    getServerContext("debug").setVariableField("test", "int", 7000, Server.getCallerController());
    
    latch.await(DELAY, TimeUnit.SECONDS);
    
    assertNull(h.get());
    
    // The latch is still at 1, so this await returns as soon as the notification arrives, or after
    // a further DELAY seconds.
    latch.await(DELAY, TimeUnit.SECONDS);
    
    assertNotNull(h.get());
    
    assertEquals(DebugContext.VFT_TEST, h.get().getData().rec().getDataTable("data").rec().getDataTable("data").getFormat());
    
    // 4000 is neither above 5000 nor below 2000, so it meets neither the expression nor the
    // deactivator, and the alert is expected to stay active.
    getServerContext("debug").setVariableField("test", "int", 4000, Server.getCallerController());
    Thread.currentThread();
    Thread.sleep(DELAY*1000);
    
    assertTrue(isActiveForDebugContextDetails(ac));
    assertTrue(isActiveOrFlappingForDebugContext(ac));

    // 1000 < 2000 matches the deactivator, starting its 3000 ms delay, so one DELAY step (2 s)
    // later the alert is still active.
    getServerContext("debug").setVariableField("test", "int", 1000, Server.getCallerController());
    Thread.currentThread();
    Thread.sleep(DELAY*1000);

    // The alert is still active, but will deactivate after another DELAY seconds

    assertTrue(isActiveForDebugContextDetails(ac));
    assertTrue(isActiveOrFlappingForDebugContext(ac));


    Thread.currentThread();
    Thread.sleep(DELAY*1000);

    // Two DELAY steps (4 s) after setting 1000 exceed the 3000 ms deactivation delay, so both
    // views must now report the alert inactive.
    assertFalse(isActiveForDebugContextDetails(ac));
    assertFalse(isActiveOrFlappingForDebugContext(ac));
    
    AlertsTestHelper.deleteAlert();
  }
  
  public void testMonitorStateChanges() throws Exception
  {
    AlertContext ac = AlertsTestHelper.createAlert();
    
    // With state-change monitoring, setting int to 1 is expected to produce a notification within
    // 2 s.
    // Another test of this class may have left int at 1; the change below must be a change.
    getServerContext("debug").setVariableField("test", "int", 0, Server.getCallerController());
    
    // The expression is the bare field value with no comparison; the first 2 s wait, before any
    // change, must see no notification.
    VariableTrigger vt = new VariableTrigger("debug", "test", "{int}");
    vt.setPeriod(100);
    vt.setMonitorStateChange(true);
    
    AlertManager.get().addVariableTrigger(ac, vt);
    
    final CountDownLatch latch = new CountDownLatch(1);
    final Holder<Event> h = new Holder<>();
    
    ac.addEventListener("alertnotify", new ServerEventListener()
      {
        
        @Override
        public void handle(Event ev) throws EventHandlingException
        {
          h.put(ev);
          latch.countDown();
        }
      });
    
    latch.await(2, TimeUnit.SECONDS);
    
    assertNull(h.get());
    
    getServerContext("debug").setVariableField("test", "int", 1, Server.getCallerController());
    
    latch.await(2, TimeUnit.SECONDS);
    
    assertNotNull(h.get());
    
    AlertsTestHelper.deleteAlert();
  }
  
  public void testFlapping() throws Exception
  {
    AlertContext ac = AlertsTestHelper.createAlert();
    
    // The expression {int} == 0 is true on each 0 and false on each 1 that ValueChanger writes, so
    // its result alternates as fast as that thread loops.
    VariableTrigger vt = new VariableTrigger("debug", "test", "{int} == 0");
    vt.setPeriod(10);
    vt.setFlapping(new Flapping(true, 30f, 10f));
    
    AlertManager.get().addVariableTrigger(ac, vt);
    
    final CountDownLatch latch = new CountDownLatch(1);
    final Holder<Event> h = new Holder<>();
    
    ac.addEventListener("alertnotify", new ServerEventListener()
      {
        
        @Override
        public void handle(Event ev) throws EventHandlingException
        {
          h.put(ev);
          latch.countDown();
        }
      });
    
    // Before the changer starts, neither the trigger details nor the debug context's active alerts
    // may show flapping or activity.
    assertFalse(isFlappingForDebugContext(ac));
    assertFalse(isActiveOrFlappingForDebugContext(ac));

    ValueChanger changer = new ValueChanger();
    changer.start();
    
    latch.await(2, TimeUnit.SECONDS);
    
    Thread.currentThread();
    // Waits a further 2 s whether or not the latch was released, before checking the flapping
    // state.
    Thread.sleep(2000);
    
    assertNotNull(h.get());
    
    assertTrue(isFlappingForDebugContext(ac));
    assertTrue(isActiveOrFlappingForDebugContext(ac));

    // The notification's "cause" string must contain the localized text looked up under
    // "alFlapping".
    assertTrue(h.get().getData().rec().getString("cause").indexOf(Lsres.get().getString("alFlapping")) != -1);
    
    // ValueChanger makes no blocking call, so interrupting only sets the flag its loop checks; the
    // thread exits at the next check, leaving the field at its last 0 or 1.
    changer.interrupt();
    
    Thread.currentThread();
    Thread.sleep(2000);
    
    assertFalse(isFlappingForDebugContext(ac));
    assertFalse(isActiveOrFlappingForDebugContext(ac));

    AlertsTestHelper.deleteAlert();
  }
  
  private boolean isActiveForDebugContextDetails(AlertContext ac) throws ContextException
  {
    DataRecord debugContextDetails = getDetailsRecord(ac);
    
    // A missing row counts as not active, so a null record yields false instead of a
    // NullPointerException.
    return debugContextDetails != null ? debugContextDetails.getBoolean("active") : false;
  }
  
  private boolean isFlappingForDebugContext(AlertContext ac) throws ContextException
  {
    DataRecord debugContextDetails = getDetailsRecord(ac);
    
    return debugContextDetails != null ? debugContextDetails.getBoolean("flapping") : false;
  }
  
  private boolean isActiveOrFlappingForDebugContext(AlertContext ac) throws ContextException
  {
    // Unlike the details helpers, this reads the debug context's "activeAlerts" table: any row
    // whose "alert" field equals this alert's path gives true, whatever that row contains.
    Context dc = Server.getContextManager().get("debug", Server.getCallerController());    
    DataTable alerts = dc.getVariable("activeAlerts", Server.getCallerController());    
    DataRecord debugContextDetails = alerts.select("alert", ac.getPath());
    
    return debugContextDetails != null;
  }
  
  private DataRecord getDetailsRecord(AlertContext ac) throws ContextException
  {
    // The row is selected by matching its "context" column to the debug context's
    // toDetailedString() text; callers treat a null result as no row.
    DataTable details = ac.getVariable("variableTriggerStatus", Server.getCallerController()).rec().getDataTable("details");
    
    String debugContextDesc = getServerContext("debug").toDetailedString();
    
    DataRecord debugContextDetails = details.select("context", debugContextDesc);
    
    return debugContextDetails;
  }
  
  private static class ValueChanger extends Thread
  {
    @Override
    public void run()
    {
      // i counts successful writes, and i%2 yields 0, 1, 0, and so on, so {int} == 0 flips on
      // every write; a ContextException is logged and the loop retries without advancing i.
      int i = 0;
      while (!isInterrupted())
      {
        try
        {
          Server.getContextManager().get("debug", Server.getCallerController()).setVariableField("test", "int", i%2, Server.getCallerController());
          i++;
        } catch (ContextException ex)
        {
          Log.CORE.fatal("Error in value changer", ex);
        }
      }
    }
  }
}
