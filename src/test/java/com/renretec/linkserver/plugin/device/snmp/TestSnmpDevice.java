/*
 * Runs the SNMP device driver against the agent that SnmpTestCase provides. setUp probes the agent
 * once per test, and only when it answers does it set up the driver's context and point it at the
 * agent. The test then runs one synchronization and reads the variables it filled.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.tests.DriverTestCase;

/**
 * An SNMP device for the local agent (see {@link SnmpTestCase}; nothing is checked when no agent
 * can be had): its
 * first synchronization finds the MIB groups as assets and reads sysDescr and the interface table
 * into its variables.
 */
public class TestSnmpDevice extends DriverTestCase
{
  private boolean agent;
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    // When no agent answers, setUpDriver is never called, so the test method must return before it
    // touches the context.
    agent = SnmpTestCase.agentAnswers();
    if (!agent)
    {
      System.err.println("No SNMP agent at " + SnmpTestCase.AGENT_ADDRESS + " (snmpd not installed?): " + getName() + " checks nothing");
      return;
    }
    setUpDriver(SnmpDeviceDriver.PLUGIN_ID);
    SnmpTestCase.pointAtAgent(getContext(), getCaller());
  }
  
  public void testReadsSystemDescriptionAndInterfaceTable() throws Exception
  {
    if (!agent)
    {
      return;
    }
    startSync(true);
    
    String description = getContext().getVariable("sysDescr", getCaller()).rec().getString("sysDescr");
    assertNotNull(description);
    assertFalse(description.isEmpty());
    
    DataTable interfaces = getContext().getVariable("ifTable", getCaller());
    int count = getContext().getVariable("ifNumber", getCaller()).rec().getInt("ifNumber");
    // ifTable has one row per interface, so its row count must equal the ifNumber the agent
    // reports.
    assertEquals(count, interfaces.getRecordCount());
    boolean loopback = false;
    for (DataRecord each : interfaces)
    {
      assertNotNull(each.getInt("ifIndex"));
      // The loop does not stop at the loopback, so every row's ifIndex is still checked.
      loopback |= "lo".equals(each.getString("ifDescr"));
    }
    assertTrue("No loopback interface in " + interfaces, loopback);
  }
}
