/*
 * Tests event-based alert triggers against the debug server context: each test creates an alert,
 * attaches an EventTrigger for the debug context's "test" event, fires events through
 * getServerContext("debug"), checks the outcome, and finally calls deleteAlert. Outcomes are
 * observed in two ways. A listener on the alert's "alertnotify" event stores a notification in a
 * Holder and releases a one-shot CountDownLatch. AlertsTestHelper queries report whether the alert
 * is active or registered for the debug context. Because handling is asynchronous, checks either
 * wait on the latch with a timeout or repeat the helper queries through TestUtils.wait.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.common.util.Holder;
import com.renretec.linkserver.context.DebugContext;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestEventTrigger extends ServerTestCase
{
  
  public TestEventTrigger() throws Exception
  {
    super(SetupType.NORMAL);
  }
  
  public void testEventTrigger() throws Exception
  {
    AlertContext ac = AlertsTestHelper.createAlert();
    
    // Event trigger
    
    EventTrigger et = new EventTrigger("debug", "test");
    // With the values fired below, 4000 > 5000 is false and must not notify, while 6000 > 5000 is
    // true and must.
    et.setExpression("{int} > 5000");
    
    AlertManager.get().addEventTrigger(ac, et);
    
    // The latch starts at 1, so it can be released only once; after the first notification, later
    // awaits return at once, and only the Holder shows what arrived.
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
    
    getServerContext("debug").fireEvent("test", "", 4000);
    
    // No notification is expected here, so this await normally runs the full 3 seconds; that gives
    // the asynchronous handler time to fire before the null check, which would otherwise pass too
    // early to prove anything.
    latch.await(3, TimeUnit.SECONDS);
    
    assertNull(h.get());
    
    getServerContext("debug").fireEvent("test", "", 6000);
    
    latch.await(3, TimeUnit.SECONDS);
    
    assertNotNull(h.get());
    
    // The test expects the notification to carry the triggering event's data two levels down,
    // under nested "data" tables, in the debug context's EFT_TEST format.
    assertEquals(DebugContext.EFT_TEST, h.get().getData().rec().getDataTable("data").rec().getDataTable("data").getFormat());
    
    AlertsTestHelper.deleteAlert();
  }
  
  public void testEventCorrelation() throws Exception
  {
    final AlertContext ac = AlertsTestHelper.createAlert();
    
    // Event trigger with correlation
    
    final EventTrigger et = new EventTrigger("debug", "test");
    et.setCorrelated("anotherTest");
    // The correlator is applied to the "anotherTest" events below: "xxx" has length 3 and does not
    // exceed 5, while "xxxxxx" has length 6 and does.
    et.setCorrelator("length({str}) > 5");
    
    AlertManager.get().addEventTrigger(ac, et);
    
    // Before any event fires, the alert must be neither active nor registered, so later true
    // results can only come from the events fired in this test.
    assertFalse(AlertsTestHelper.isActiveForDebugContext(ac));
    assertFalse(AlertsTestHelper.isRegisteredWithinDebugContext(ac, 1));
    
    // Trigger. Correlation window opens.
    
    getServerContext("debug").fireEvent("test", "abcd");

    // Activation after the "test" event is asynchronous, so each following check is repeated until
    // it holds rather than asserted once.
    TestUtils.wait(10000, 100, "Not active for debug context", new Condition()
    {
      @Override
      public boolean check() throws ContextException
      {
        return AlertsTestHelper.isActiveForDebugContext(ac);
      }
    });

    TestUtils.wait(10000, 100, "Not registered in debug context", new Condition()
    {
      @Override
      public boolean check() throws ContextException
      {
        return AlertsTestHelper.isRegisteredWithinDebugContext(ac, 1);
      }
    });
    
    TestUtils.wait(10000, 100, "Alert context doesn't have active status", new Condition()
    {
      @Override
      public boolean check() throws ContextException
      {
        // The status code is compared as a raw number; per the failure message, 2 is what the test
        // treats as active status.
        return ac.getStatus().getStatus() == 2;
      }
    });
    
    // Check that alert is actually active and registered
    
    getServerContext("debug").fireEvent("anotherTest", "xxx");

    // Because "xxx" fails the correlator, the alert must remain active and registered.
    TestUtils.wait(10000, 100, "Not active for debug context", new Condition()
    {
      @Override
      public boolean check() throws ContextException
      {
        return AlertsTestHelper.isActiveForDebugContext(ac);
      }
    });

    TestUtils.wait(10000, 100, "Not registered in debug context", new Condition()
    {
      @Override
      public boolean check() throws ContextException
      {
        return AlertsTestHelper.isRegisteredWithinDebugContext(ac, 1);
      }
    });
    
    // Completely reset the alert
    
    getServerContext("debug").fireEvent("anotherTest", "xxxxxx");

    // The waits are negated here: "xxxxxx" passes the correlator, and the test expects the alert
    // to clear.
    TestUtils.wait(10000, 100, "Active for debug context", new Condition()
    {
      @Override
      public boolean check() throws ContextException
      {
        return !AlertsTestHelper.isActiveForDebugContext(ac);
      }
    });

    TestUtils.wait(10000, 100, "Not registered in debug context", new Condition()
    {
      @Override
      public boolean check() throws ContextException
      {
        return !AlertsTestHelper.isRegisteredWithinDebugContext(ac, 1);
      }
    });
    
    TestUtils.wait(10000, 100, "Alert context doesn't return to normal (enabled) status", new Condition()
    {
      @Override
      public boolean check() throws ContextException
      {
        // Per the failure message, 0 is normal (enabled) status, the state the alert had before
        // activation.
        return ac.getStatus().getStatus() == 0;
      }
    });
    
    AlertsTestHelper.deleteAlert();
  }
  
  public void testActivationByMultipleEvents() throws Exception
  {
    final AlertContext ac = AlertsTestHelper.createAlert();
    
    // Event trigger with multiple alertes needed to activate it and also with correlations
    
    EventTrigger et = new EventTrigger("debug", "test");
    // Count and period together make activation depend on how many "test" events arrive within
    // 60000 ms; the test fires three first, then three more, six in total, which reaches the count
    // of 5.
    et.setCount(5);
    et.setPeriod(60000);
    et.setCorrelated("anotherTest");
    et.setCorrelator("length({str}) > 5");
    
    AlertManager.get().addEventTrigger(ac, et);
    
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
    
    // Not enough alertes to activate the alert and no correlation activation either
    
    getServerContext("debug").fireEvent("test");
    getServerContext("debug").fireEvent("test");
    getServerContext("debug").fireEvent("test");
    
    // The first three events fall short of the count, so this await is expected to time out after
    // 3 seconds with nothing stored.
    latch.await(3, TimeUnit.SECONDS);
    
    assertNull(h.get());
    
    assertFalse(AlertsTestHelper.isActiveForDebugContext(ac));
    assertFalse(AlertsTestHelper.isRegisteredWithinDebugContext(ac, 1));
    
    // Now the alert will be activated
    
    getServerContext("debug").fireEvent("test");
    getServerContext("debug").fireEvent("test");
    getServerContext("debug").fireEvent("test");
    
    // The latch is still at 1 from the first phase, so this await returns as soon as the
    // notification arrives.
    latch.await(3, TimeUnit.SECONDS);
    
    assertNotNull(h.get());
    
    assertTrue(AlertsTestHelper.isActiveForDebugContext(ac));
    assertTrue(AlertsTestHelper.isRegisteredWithinDebugContext(ac, 1));
    
    // Burst of correlated events, the alert stays active
    
    getServerContext("debug").fireEvent("anotherTest", "xxxx");
    getServerContext("debug").fireEvent("anotherTest", "xxxxx");
    // Lengths in this burst run from 4 to 8, so three of the five events (6, 7 and 8 characters)
    // are longer than the correlator's threshold of 5; the test still expects the alert to stay
    // active.
    getServerContext("debug").fireEvent("anotherTest", "xxxxxx");
    getServerContext("debug").fireEvent("anotherTest", "xxxxxxx");
    getServerContext("debug").fireEvent("anotherTest", "xxxxxxxx");
    
    TestUtils.wait(10000, 100, "Not active for debug context", new Condition()
    {
      @Override
      public boolean check() throws ContextException
      {
        return AlertsTestHelper.isActiveForDebugContext(ac);
      }
    });

    TestUtils.wait(10000, 100, "Not registered in debug context", new Condition()
    {
      @Override
      public boolean check() throws ContextException
      {
        return AlertsTestHelper.isRegisteredWithinDebugContext(ac, 1);
      }
    });
    
    // Close correlation time window
    
    getServerContext("debug").fireEvent("anotherTest", "xxxxxxxxx");
    // These add events of 9 and 10 characters, bringing the correlated events longer than 5
    // characters to five, equal to the trigger's count; after them the test expects the alert to
    // be neither active nor registered.
    getServerContext("debug").fireEvent("anotherTest", "xxxxxxxxxx");
    
    TestUtils.wait(10000, 100, "Active for debug context", new Condition()
    {
      @Override
      public boolean check() throws ContextException
      {
        return !AlertsTestHelper.isActiveForDebugContext(ac);
      }
    });

    TestUtils.wait(10000, 100, "Registered in debug context", new Condition()
    {
      @Override
      public boolean check() throws ContextException
      {
        return !AlertsTestHelper.isRegisteredWithinDebugContext(ac, 1);
      }
    });
    
    AlertsTestHelper.deleteAlert();
  }
  
}
