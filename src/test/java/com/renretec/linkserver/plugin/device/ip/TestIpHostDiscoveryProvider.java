package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.GenericTcpServiceDefinition;
import com.renretec.linkserver.tests.ServerTestCase;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

/**
 * Discovery of this machine by its open TCP port, then the device created for it with that
 * service switched on.
 */
public class TestIpHostDiscoveryProvider extends ServerTestCase
{
  public TestIpHostDiscoveryProvider()
  {
    super(SetupType.NORMAL);
  }
  
  public void testDiscoveredPortBecomesServiceOfCreatedDevice() throws Exception
  {
    DeviceDriver driver = (DeviceDriver) Server.getPluginDirector().createNewPlugin("com.renretec.linkserver.plugin.device.ip");
    IpHostDiscoveryProvider provider = new IpHostDiscoveryProvider(driver);
    
    try (ServerSocket open = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")))
    {
      DataTable ports = new DataTable(GenericTcpServiceDefinition.VFT_SETTINGS_SHORT);
      ports.addRecord().setValue("port", open.getLocalPort());
      provider.setDiscoverySettings("tcpDiscoverySettings", ports);
      
      DiscoverableServiceDefinition tcp = null;
      for (DiscoverableServiceDefinition each : provider.getAvailableServices())
      {
        if (GenericTcpServiceDefinition.SERVICE_ID.equals(((DiscoverableIpServiceDefinition) each).getName()))
          tcp = each;
      }
      assertNotNull(tcp);
      
      List<DiscoveryResultItem> found = tcp.createServiceInstance().check(tcp, "127.0.0.1", 1000, 1);
      assertEquals(1, found.size());
      
      DeviceContext device = provider.createDevice("admin", "discovered", "Discovered host", "127.0.0.1", getCaller());
      try
      {
        provider.configureService(GenericTcpServiceDefinition.SERVICE_ID, true, device, found.get(0).getParameters().wrap(), getCaller());
        
        assertEquals("127.0.0.1", device.getVariable("connectionProperties", getCaller()).rec().getString("address"));
        DataTable settings = device.getVariable("tcpSettings", getCaller());
        assertEquals(1, settings.getRecordCount());
        assertEquals(open.getLocalPort(), settings.rec().getInt("port").intValue());
        assertTrue(settings.rec().getBoolean("enabled"));
      }
      finally
      {
        deleteVirtualDevice((DefaultDeviceContext) device);
      }
    }
  }
}
