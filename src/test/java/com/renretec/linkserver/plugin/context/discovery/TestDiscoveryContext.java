package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.GenericTcpServiceDefinition;
import com.renretec.linkserver.tests.ServerTestCase;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Discovery of this machine through the root's "discovery" context by an open TCP port named in
 * its settings, then the device made for it with that service switched on.
 */
public class TestDiscoveryContext extends ServerTestCase
{
  public TestDiscoveryContext()
  {
    super(SetupType.NORMAL);
  }
  
  public void testFoundHostBecomesDeviceOnce() throws Exception
  {
    Context discovery = getServerContext(DiscoveryContext.CTX_DISCOVERY);
    
    // Port 0 lets the system pick a free port on 127.0.0.1. The socket stays open for the whole
    // block, so both discoveries find it listening.
    try (ServerSocket open = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")))
    {
      DataTable ports = new DataTable(GenericTcpServiceDefinition.VFT_SETTINGS_SHORT);
      ports.addRecord().setValue("port", open.getLocalPort());
      discovery.setVariable("tcpDiscoverySettings", getCaller(), ports);
      
      DataTable found = discovery.callFunction(DiscoveryContext.F_DISCOVER, getCaller(), "127.0.0.1", "127.0.0.1", 1000L, 1, "admin");
      DeviceContext device = (DeviceContext) getServerContext("users.admin.devices.127_0_0_1");
      assertNotNull(device);
      try
      {
        DataRecord tcp = found.select("service", GenericTcpServiceDefinition.SERVICE_ID);
        assertEquals("127.0.0.1", tcp.getString("address"));
        
        assertEquals("127.0.0.1", device.getVariable("connectionProperties", getCaller()).rec().getString("address"));
        DataTable settings = device.getVariable("tcpSettings", getCaller());
        assertEquals(1, settings.getRecordCount());
        assertEquals(open.getLocalPort(), settings.rec().getInt("port").intValue());
        assertTrue(settings.rec().getBoolean("enabled"));
        
        // Emptying the settings shows whether rediscovering a known device adds the service back;
        // the assertion below expects it not to.
        device.setVariable("tcpSettings", getCaller(), new DataTable(GenericTcpServiceDefinition.VFT_SETTINGS));
        discovery.callFunction(DiscoveryContext.F_DISCOVER, getCaller(), "127.0.0.1", "127.0.0.1", 1000L, 1, "admin");
        assertEquals(0, device.getVariable("tcpSettings", getCaller()).getRecordCount());
      }
      finally
      {
        deleteVirtualDevice((DefaultDeviceContext) device);
      }
    }
    
    try
    {
      // The first address argument is not a valid address, and the error message must quote it as
      // given.
      discovery.callFunction(DiscoveryContext.F_DISCOVER, getCaller(), "127.0.0.x", "127.0.0.1", 1000L, 1, "admin");
      fail();
    }
    catch (ContextException ex)
    {
      assertTrue(ex.getMessage().contains("127.0.0.x"));
    }
  }
}
