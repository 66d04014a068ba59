/*
 * Creates a WMI device, builds the processorLoad tool specification for it with creation switched
 * on, and applies it twice through the netmanagement context's apply-tools function. The first
 * call must report the device's path and the second nothing. Afterwards the device's queries must
 * hold exactly one processorLoad query, with its WQL text and a description naming the device. The
 * device is deleted in finally.
 */
package com.renretec.linkserver.plugin.context.netmanagement;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolSpecificationRegistry;
import com.renretec.linkserver.tests.ServerTestCase;

import org.junit.Test;

/**
 * A WQL query tool applied through the netmanagement context adds its query to a WMI device's queries once.
 */
public class TestNetworkManagementTools extends ServerTestCase
{
  public TestNetworkManagementTools()
  {
    super(SetupType.NORMAL);
  }
  
  @Test
  public void testQueryToolCreatesQueryOnce() throws Exception
  {
    DefaultDeviceContext device = Server.getDeviceManager().create("admin", "nmWmi", "WMI host", "com.renretec.linkserver.plugin.device.wmi");
    try
    {
      Context netmanagement = getServerContext(NetworkManagementContextPlugin.CTX_NETMANAGEMENT);
      assertNotNull(netmanagement);
      
      DataTable tools = new DataTable(ToolSpecificationRegistry.FORMAT);
      DataRecord tool = ToolSpecificationRegistry.get("processorLoad").createSpecificationDataRecord(device, getCaller());
      // Without this flag set, applying the tool is not asked to create the query.
      tool.setValue(ToolSpecificationRegistry.FIELD_CREATE, true);
      tools.addRecord(tool);
      
      DataTable result = netmanagement.callFunction(NetworkManagementContextPlugin.F_APPLY_TOOLS, getCaller(), device.getPath(), tools);
      // The regular expression strips everything up to the first ": ", so for a result "label:
      // path" only "path" is compared with the device's path.
      assertEquals(device.getPath(), result.rec().getString(ToolSpecificationRegistry.FIELD_RESULT).replaceFirst("^[^:]*: ", ""));
      
      result = netmanagement.callFunction(NetworkManagementContextPlugin.F_APPLY_TOOLS, getCaller(), device.getPath(), tools);
      // Applying the same table again finds the query already present and reports no result.
      assertNull(result.rec().getString(ToolSpecificationRegistry.FIELD_RESULT));
      
      DataTable queries = device.getVariable("queries", getCaller());
      // Counting by name keeps the device's other queries out of the check.
      int count = 0;
      for (DataRecord rec : queries)
      {
        if ("processorLoad".equals(rec.getString("name")))
        {
          count++;
          assertEquals("SELECT DeviceID, LoadPercentage FROM Win32_Processor", rec.getString("query"));
          assertTrue(rec.getString("description").startsWith("Processor load of WMI host"));
        }
      }
      assertEquals(1, count);
    }
    finally
    {
      Server.getDeviceManager().delete("admin", "nmWmi");
    }
  }
}
