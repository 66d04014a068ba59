package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Before;

/**
 * Base of the tests that talk to an SNMP agent: the agent's address and port come from the system
 * properties "snmp.test.address" and "snmp.test.port" (default 127.0.0.1:1161, where the build
 * starts a local snmpd with the read community "public"), and the SNMP settings record to reach
 * it.
 */
public abstract class SnmpTestCase extends Assert
{
  public static final String AGENT_ADDRESS = System.getProperty("snmp.test.address", "127.0.0.1");
  public static final int AGENT_PORT = Integer.getInteger("snmp.test.port", 1161);
  
  protected DataRecord connectionProperties;
  
  @Before
  public void setUp() throws ContextException, IOException
  {
    connectionProperties = createSettings();
  }
  
  public static DataRecord createSettings()
  {
    DataRecord settings = new DataRecord(SnmpServiceDefinition.VFT_SETTINGS_ALONE);
    settings.setValue(SnmpServiceDefinition.VF_PORT, AGENT_PORT);
    settings.setValue(SnmpServiceDefinition.VF_TIMEOUT, 1000L);
    return settings;
  }
  
  /**
   * Whether the agent answers a GET of sysUpTime.0.
   */
  public static boolean agentAnswers()
  {
    try
    {
      SnmpDeviceProxy proxy = new SnmpDeviceProxy(AGENT_ADDRESS, createSettings(), false);
      try
      {
        return proxy.getVariable("1.3.6.1.2.1.1.3.0", new SnmpData()) != null;
      }
      finally
      {
        proxy.closeConnectionGuarded();
      }
    }
    catch (Exception ex)
    {
      return false;
    }
  }
}
