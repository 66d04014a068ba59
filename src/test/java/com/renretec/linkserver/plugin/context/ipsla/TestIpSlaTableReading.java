/*
 * Sets up the SNMP driver against the local agent, synchronizes, takes the first interface's index
 * from ifTable and reads that row again through an IpSlaCachingProxy. The read uses a three-column
 * format, one column of which the interface table lacks. The same proxy is then handed to
 * IpSlaHelper.readTests, which must find no tests.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.snmp.SnmpDeviceDriver;
import com.renretec.linkserver.plugin.device.snmp.SnmpTestCase;
import com.renretec.linkserver.tests.DriverTestCase;

/**
 * The IP SLA plug-in reads the rows of routers' SNMP tables by test number (their SNMP instance index). Against
 * the local agent (see SnmpTestCase; nothing is checked when no agent can be had), which has no IP SLA tables,
 * the interface table stands for them: its row of index 1 is found by that index, and the device lists no
 * tests.
 */
public class TestIpSlaTableReading extends DriverTestCase
{
  /**
   * True only when the agent answered in setUp. Without it no driver is set up, so every test
   * returns at once.
   */
  private boolean agent;
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    agent = SnmpTestCase.agentAnswers();
    if (!agent)
    {
      System.err.println("No SNMP agent at " + SnmpTestCase.AGENT_ADDRESS + " (snmpd not installed?): " + getName() + " checks nothing");
      return;
    }
    setUpDriver(SnmpDeviceDriver.PLUGIN_ID);
    // Aims the device at the agent; this needs the driver that was set up on the line before.
    SnmpTestCase.pointAtAgent(getContext(), getCaller());
  }
  
  public void testRowOfSnmpTableFoundByIndex() throws Exception
  {
    if (!agent)
    {
      return;
    }
    startSync(true);
    
    DataTable interfaces = getContext().getVariable("ifTable", getCaller());
    assertTrue(interfaces.getRecordCount() > 0);
    int index = interfaces.rec().getInt("ifIndex");
    
    TableFormat format = new TableFormat(1, 1);
    format.addField(FieldFormat.create("<ifIndex><I>"));
    format.addField(FieldFormat.create("<ifDescr><S><F=N>"));
    // This column is absent from the interface table, so the row read by index holds null for it
    // instead of failing.
    format.addField(FieldFormat.create("<rttMonCtrlAdminTag><S><F=N>"));
    
    IpSlaCachingProxy proxy = new IpSlaCachingProxy(getCaller());
    DataRecord row = proxy.getRecord(getContext(), "ifTable", index, format);
    assertEquals(Integer.valueOf(index), row.getInt("ifIndex"));
    assertEquals(interfaces.rec().getString("ifDescr"), row.getString("ifDescr"));
    assertNull(row.getString("rttMonCtrlAdminTag"));
    
    DataTable tests = new DataTable(IpSlaHelper.TESTS_FORMAT);
    // Reads through the same proxy that fetched the row above.
    IpSlaHelper.readTests(getContext(), proxy, tests);
    assertEquals(0, tests.getRecordCount());
  }
}
