/*
 * Creates a WMI device through the device manager and points its connection properties at the
 * loopback address with a 3 s timeout. It then polls the device's status variable until the driver
 * reports a connection failure that names that host. Deleting the device in finally keeps a failed
 * run from leaving the device behind for later tests.
 */
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;

import org.junit.Test;

/**
 * A WMI device created on the server for 127.0.0.1, which runs no DCOM service: its
 * synchronization fails to connect, and its status says so.
 */
public class TestWmiDevice extends ServerTestCase
{
  private static final String DRIVER = "com.renretec.linkserver.plugin.device.wmi";
  
  public TestWmiDevice()
  {
    super(SetupType.NORMAL);
  }
  
  @Test
  public void testConnectionToHostWithoutDcomFails() throws Exception
  {
    DefaultDeviceContext device = Server.getDeviceManager().create("admin", "wmiTest", "WMI test", DRIVER);
    try
    {
      assertTrue(device.getDriver() instanceof WmiDeviceDriver);
      
      DataTable properties = device.getVariable(WmiDeviceDriver.V_CONNECTION_PROPERTIES, getCaller());
      properties.rec().setValue("address", "127.0.0.1");
      properties.rec().setValue(WmiServiceDefinition.VF_TIMEOUT, 3000L);
      device.setVariable(WmiDeviceDriver.V_CONNECTION_PROPERTIES, getCaller(), properties);
      
      String details = null;
      // The status changes asynchronously, so it is polled every 200 ms for up to 60 s. A status
      // that does not name the host comes from before this attempt and is passed over.
      long deadline = System.currentTimeMillis() + 60000;
      while (System.currentTimeMillis() < deadline)
      {
        details = device.getVariable("status", getCaller()).rec().getString("driverStatus");
        if (details != null && details.contains("127.0.0.1"))
          break;
        Thread.sleep(200);
      }
      
      assertNotNull(details);
      assertTrue(details, details.startsWith("Unable to connect to WMI: error establishing connection: Unable to reach the DCOM service of 127.0.0.1"));
      assertFalse(device.isOnline());
    }
    finally
    {
      Server.getDeviceManager().delete("admin", "wmiTest");
    }
  }
}
