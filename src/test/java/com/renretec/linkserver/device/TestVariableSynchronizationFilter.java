/*
 * Checks that a variable's synchronization filter controls whether writes to that variable are
 * accepted. setUp creates a virtual device and tearDown deletes it by name. The test finds the
 * "int" row in "settingSyncOptions", sets its filter to "false", and expects a write to "int" to
 * fail with the filter-evaluation error while leaving the value unchanged. It then sets the filter
 * to "true" and expects the same write to succeed.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

import org.junit.Before;

public class TestVariableSynchronizationFilter extends ServerTestCase
{
    private static final String DEVICE_NAME = "testDevice777";
    
    private DefaultDeviceContext deviceContext;
    
    public TestVariableSynchronizationFilter() throws Exception
    {
        super(SetupType.NORMAL);
    }
    
    @Override
    @Before
    public void setUp() throws Exception
    {
        super.setUp();
        
        getServer();
        deviceContext = Server.getDeviceManager().create("admin", DEVICE_NAME, DEVICE_NAME, "com.renretec.linkserver.plugin.device.virtual");
    }
    
    public void testFilter() throws ContextException, InterruptedException
    {
        deviceContext.getSynchronizationManager().requestSynchronization(new SynchronizationParameters());
        waitForSync(deviceContext, 2);
        
        DataTable syncs = deviceContext.getVariable("settingSyncOptions", getCaller());
        
        // Row 6 is tried first; if its name is not "int", every row is scanned, and the test fails
        // if none matches.
        DataRecord rec = syncs.getRecord(6);
        
        if(!"int".equals(rec.getString(SettingSynchronizationOptionsFormat.FIELD_NAME)))
        {
            rec = null;
            
            for(int i = 0; i < syncs.getRecordCount(); i++)
            {
                if("int".equals(syncs.getRecord(i).getString(SettingSynchronizationOptionsFormat.FIELD_NAME)))
                {
                    rec = syncs.getRecord(i);
                    break;
                }
            }
            
            if(rec == null)
                fail("Failed to find synchronization options for '" + "int" + "' variable");
        }

        String expression = "false";
        
        rec.setValue(SettingSynchronizationOptionsFormat.FIELD_FILTER, expression);
        // rec is a row of syncs, so the filter change takes effect only when the whole table is
        // written back here.
        deviceContext.setVariable("settingSyncOptions", getCaller(), syncs);
        
        DataTable var = deviceContext.getVariable("int", getCaller());
        // Increments the first field so the write below changes the value.
        var.rec().setValue(0, var.rec().getInt(0) + 1);
        
        boolean gotException = false;
        
        try
        {
            deviceContext.setVariable("int", getCaller(), var);
        }
        catch(final ContextException e)
        {
            // Only an exception whose message contains the localized filter-error text counts; any
            // other ContextException leaves the flag false, and the test fails.
            gotException = e.getMessage().contains(Lsres.get().getString("devErrEvaluatingFilterExpr"));
        }
        
        if(!gotException)
            fail("Filter should contradict setting '" + "int" +  "' variable");
        // The rejected value is not stored either
        assertEquals(var.rec().getInt(0) - 1, deviceContext.getVariable("int", getCaller()).rec().getInt(0).intValue());
        
        expression = "true";
        
        rec.setValue(SettingSynchronizationOptionsFormat.FIELD_FILTER, expression);
        deviceContext.setVariable("settingSyncOptions", getCaller(), syncs);
        
        // The same incremented table is written again and must now be accepted, because any
        // exception fails the test.
        deviceContext.setVariable("int", getCaller(), var);
    }
    
    @Override
    protected void tearDown() throws Exception
    {
        // Deletes the device created in setUp before the base class tears down the server.
        getServer();
        Server.getDeviceManager().delete("admin", DEVICE_NAME);
        
        super.tearDown();
    }
}
