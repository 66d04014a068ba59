/*
 * Checks that the variable row filter script, loaded from a text resource, returns only the
 * matching rows across two virtual devices. Each device is created and synced once so its "table"
 * variable exists, then given four rows and written back. A second sync per device is awaited
 * before the script runs. The script is created under the admin user and called with a filter
 * table, and tearDown removes the script and both devices if they exist.
 */
package com.renretec.linkserver.plugin.context.scripts;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.scripts.script_src.VariableRowFilterScript;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.LinkedHashMap;
import java.util.Map;

public class TestVariableRowFilterScript extends ServerTestCase
{
  private static final String TABLE = "table";
  
  public TestVariableRowFilterScript() throws Exception
  {
    super(SetupType.NORMAL);
  }
  
  public void testVariableRowFilterScript() throws Exception
  {
    DefaultDeviceContext device1 = createVirtualDevice("rowFilter1");
    // The device has its variables once its first synchronization is done.
    waitForSync(device1, 1);
    // The table read here is extended and written back as a whole, so the new rows are added to
    // whatever the device already holds.
    DataTable table = device1.getVariable(TABLE, Server.getCallerController());
    
    table.addRecord("aaa", 1);
    table.addRecord("bbb", 3);
    table.addRecord("aaa", 100);
    table.addRecord("bbb", 300);
    
    device1.setVariable(TABLE, Server.getCallerController(), table);
    
    DefaultDeviceContext device2 = createVirtualDevice("rowFilter2");
    // The device has its variables once its first synchronization is done.
    waitForSync(device2, 1);
    table = device2.getVariable(TABLE, Server.getCallerController());
    table.addRecord("ccc", 2);
    table.addRecord("ddd", 4);
    table.addRecord("ccc", 200);
    table.addRecord("ddd", 400);
    
    device2.setVariable(TABLE, Server.getCallerController(), table);
    
    // Each write is carried out by the device's next synchronization: the rows are readable after it.
    waitForSync(device1, 2);
    waitForSync(device2, 2);
    
    // The script source is read as UTF-8 from a resource resolved relative to the
    // VariableRowFilterScript class.
    String code = new String(Util.readStream(VariableRowFilterScript.class.getResourceAsStream("VariableRowFilterScript.txt")), StringUtils.UTF8_CHARSET);
    
    ScriptContext script = ScriptManager.get().create("admin", "variableRowFilter", "Variable Row Filter", code);
    
    // LinkedHashMap keeps "string" before "int" when wrapToTable iterates the entries.
    Map<String, Object> filter = new LinkedHashMap<>();
    filter.put("string", "bbb");
    filter.put("int", 300);
    
    DataTable params = DataTableUtils.wrapToTable(filter);
    
    DataTable filtered = script.callFunction("execute", Server.getCallerController(), params);
    
    // Of the eight rows written, "bbb" appears twice, with 3 and with 300, so only one row has
    // both "bbb" and 300, which gives the expected count of one.
    assertEquals(1, filtered.getRecordCount());
  }
  
  /**
   * The server is shared by the tests of one run, so the script and the devices are removed again.
   */
  @Override
  protected void tearDown() throws Exception
  {
    // Checking first lets tearDown run even when the test failed before the script was created, so
    // delete is never called on a missing script.
    if (ScriptManager.get().exists("admin", "variableRowFilter"))
    {
      ScriptManager.get().delete("admin", "variableRowFilter");
    }
    for (String name : new String[] { "rowFilter1", "rowFilter2" })
    {
      // Each device is deleted only if its context exists, which covers a test that stopped before
      // creating one or both devices.
      if (getServerContext(ContextUtils.deviceContextPath("admin", name)) != null)
      {
        Server.getDeviceManager().delete("admin", name);
      }
    }
    // The base teardown runs last, after the script and devices are gone.
    super.tearDown();
  }
}
