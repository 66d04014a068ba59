/*
 * Integration tests that create a virtual-plugin device for the "admin" user through the device
 * manager. They check creation and deletion counts, renaming, description updates, variable writes
 * and status transitions, and each test deletes its device at the end. Status tests register a
 * "contextStatusChanged" listener before the triggering write, then wait on a CountDownLatch with
 * a timeout, so a missing transition fails the test instead of hanging it.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestDevice extends ServerTestCase
{
    private static final String V_NORMAL = "normal";
    private static final String DEVICE_NAME = "virtual";
    private static final String DEVICE_NEW_NAME = "new_virtual";

    public TestDevice() throws Exception
    {
        super(SetupType.NORMAL);
    }

    /**
     * This test will not test all possible settings, but will check that generally everything works.
     */
    public void testCreateAndDestroy() throws Exception
    {
        getServer();
        // Captures the starting count so the later checks are relative, which keeps them valid
        // when other devices already exist.
        final int initialDevices = Server.getSecurityDirector().getCurrentDeviceNumber();
        
        getServer();
        final DefaultDeviceContext dc = Server.getDeviceManager().create("admin", DEVICE_NAME, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");
        
        assertEquals(ContextUtils.deviceContextPath("admin", DEVICE_NAME), dc.getPath());
        
        getServer();
        assertTrue(Server.getDeviceManager().exists("admin", DEVICE_NAME));
        
        getServer();
        // Creating one device must raise the count by exactly one, and deleting it must bring the
        // count back to the captured value.
        assertEquals(initialDevices + 1, Server.getSecurityDirector().getCurrentDeviceNumber());
        
        getServer();
        Server.getDeviceManager().delete("admin", DEVICE_NAME);
        
        getServer();
        assertFalse(Server.getDeviceManager().exists("admin", DEVICE_NAME));
        
        getServer();
        assertEquals(initialDevices, Server.getSecurityDirector().getCurrentDeviceNumber());
    }
    
    public void testRename() throws Exception
    {
        getServer();
        final DefaultDeviceContext dc = Server.getDeviceManager().create("admin", DEVICE_NAME, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");
        // The device is renamed by writing the name field of genericProperties. The checks below
        // then expect the old name gone, the new name present, and the path of this same context
        // object updated.
        dc.setVariableField("genericProperties", "name", DEVICE_NEW_NAME, getServer().getCallerController());
        
        getServer();
        assertFalse(Server.getDeviceManager().exists("admin", DEVICE_NAME));
        
        getServer();
        assertTrue(Server.getDeviceManager().exists("admin", DEVICE_NEW_NAME));
        
        assertEquals(ContextUtils.deviceContextPath("admin", DEVICE_NEW_NAME), dc.getPath());
        
        getServer();
        Server.getDeviceManager().delete("admin", DEVICE_NEW_NAME);
    }

    public void testGenericProperties() throws Exception
    {
        getServer();
        final DefaultDeviceContext dc = Server.getDeviceManager().create("admin", DEVICE_NAME, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");
        final String newDescription = "newDescription";
        dc.setVariableField("genericProperties", "description", newDescription, getServer().getCallerController());
        // Only containment is checked, so the test passes even if the returned description
        // includes more than the written text.
        assertTrue(dc.getDescription().contains(newDescription));

        getServer();
        Server.getDeviceManager().delete("admin", DEVICE_NAME);
    }
    
    public void testDeviceSettings() throws Exception
    {
        getServer();
        final DefaultDeviceContext dc = Server.getDeviceManager().create("admin", DEVICE_NAME, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");

        // The remote-variable and "normal" definition checks run only after this wait returns.
        waitForSync(dc, 2);
        
        assertTrue(dc.getVariableDefinitions(getCaller(), "remote").size() > 0);

        VariableDefinition vd = dc.getVariableDefinition(V_NORMAL);
        assertNotNull(vd);
        assertTrue(vd.isReadable());
        assertTrue(vd.isWritable());

        // One count with two accepted codes: whichever of 31 or 21 arrives first releases the
        // wait.
        final CountDownLatch latch2 = new CountDownLatch(1);
        dc.addEventListener("contextStatusChanged", new ServerEventListener()
        {
            @Override
            public void handle(Event event) throws EventHandlingException
            {
                int status = event.getData().rec().getInt("status");
                Log.TEST.info("Status changed to " + status);
                if (status == 31)
                    latch2.countDown();
                if (status == 21)
                    latch2.countDown();
            }
        });
        dc.setVariable(V_NORMAL, getServer().getCallerController(), "testValue");
        // Waits at most 10 seconds; the message reports the remaining latch count.
        if (!latch2.await(10, TimeUnit.SECONDS))
            fail("Device did not pass through waiting and/or synchronized statuses (" + latch2.getCount() + ")");
        
        getServer();
        Server.getDeviceManager().delete("admin", DEVICE_NAME);
    }
    
    public void testExtendedStatus() throws Exception
    {
        getServer();
        final DefaultDeviceContext dc = Server.getDeviceManager().create("admin", DEVICE_NAME, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");
        // Four counts form an ordered sequence: each status is accepted only at its own stage, so
        // 71, 81, 91 and 21 must arrive in that order. For example, an 81 that comes before any 71
        // is ignored while the count is still 4.
        final CountDownLatch latch = new CountDownLatch(4);
        dc.addEventListener("contextStatusChanged", new ServerEventListener()
        {
            @Override
            public void handle(Event event) throws EventHandlingException
            {
                int status = event.getData().rec().getInt("status");
                if (latch.getCount() == 4 && status == 71)
                    latch.countDown();
                if (latch.getCount() == 3 && status == 81)
                    latch.countDown();
                if (latch.getCount() == 2 && status == 91)
                    latch.countDown();
                if (latch.getCount() == 1 && status == 21)
                    latch.countDown();
            }
        });
        // Extended status is switched on first, then the sync period is changed; the whole status
        // sequence must complete within 1 second.
        dc.setVariableField("genericProperties", "extendedStatus", true, getServer().getCallerController());
        dc.setVariableField("genericProperties", "syncPeriod", 500L, getServer().getCallerController());
        if (!latch.await(1, TimeUnit.SECONDS))
            fail("Device did not pass through all extended sync statuses");
        
        getServer();
        Server.getDeviceManager().delete("admin", DEVICE_NAME);
    }
    
    public void testSuspend() throws Exception
    {
        getServer();
        final DefaultDeviceContext dc = Server.getDeviceManager().create("admin", DEVICE_NAME, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");
        final CountDownLatch latch = new CountDownLatch(1);
        dc.addEventListener("contextStatusChanged", new ServerEventListener()
        {
            @Override
            public void handle(Event event) throws EventHandlingException
            {
                int status = event.getData().rec().getInt("status");
                Log.TEST.info("Switched to status: " + status);
                // the last decimal digit of the status holds the base driver status
                if (status % 10 == 2)
                    latch.countDown();
            }
        });
        dc.setVariableField("genericProperties", "suspend", true, getServer().getCallerController());
        // On timeout, the message includes the device's current status comment for diagnosis.
        if (!latch.await(15, TimeUnit.SECONDS))
            fail("Device was not suspended, current status " + dc.getStatus().getComment());
        
        getServer();
        Server.getDeviceManager().delete("admin", DEVICE_NAME);
    }
}
