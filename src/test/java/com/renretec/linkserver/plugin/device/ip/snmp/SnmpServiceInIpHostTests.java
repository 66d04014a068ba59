package com.renretec.linkserver.plugin.device.ip.snmp;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.snmp.SnmpDeviceProxy;
import com.renretec.linkserver.plugin.device.snmp.SnmpService;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;
import com.renretec.linkserver.tests.DriverTestCase;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.LinkedList;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jmock.Expectations;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SnmpServiceInIpHostTests extends DriverTestCase
{
  public static void loadMibs()
  {
    MIBDirectory.getMibDirectory().loadMibsFromFiles(new LinkedList<String>()
    {
      {
        add("RFC1155-SMI.mib");
        add("RFC-1212.mib");
        add("RFC1213-MIB.mib");
        add("MSFT-MIB.mib");
        add("SNMPv2-SMI.mib");
        add("SNMPv2-CONF.mib");
        add("SNMPv2-TC.mib");
        add("INET-ADDRESS-MIB.mib");
        add("TCP-MIB.mib");
      }
    });
  }

  /**
   * Created in setUp with ChaetalClassImposteriser, because SnmpDeviceProxy is mocked as a class
   * and jMock's default imposteriser mocks only interfaces.
   */
  private JUnit4Mockery mockery;

  /**
   * Installed on the driver's SNMP service in setUp, so synchronization calls go to the mock.
   */
  protected SnmpDeviceProxy proxy;

  public SnmpServiceInIpHostTests()
  {
    super(ServerTestCase.SetupType.NORMAL);

    BasicConfigurator.configure();
    Logger.getRootLogger().setLevel(Level.WARN);
    Logger.getLogger("ag.device.snmp").setLevel(Level.DEBUG);
  }

  @Before
  public void setUp() throws Exception
  {
    super.setUp();
    MIBDirectory.reset();
    setUpDriver("com.renretec.linkserver.plugin.device.ip");
    CallerController caller = getContext().getContextManager().getCallerController();

    // Read-modify-write of connectionProperties, changing only the address field of its first
    // record.
    DataTable connectionProperties = getContext().getVariable("connectionProperties", caller);
    connectionProperties.rec().setValue("address", "localhost");
    getContext().setVariable("connectionProperties", caller, connectionProperties);
    mockery = new JUnit4Mockery()
    {
      {
        setImposteriser(ChaetalClassImposteriser.INSTANCE);
      }
    };

    proxy = mockery.mock(SnmpDeviceProxy.class, "snmpProxy");
    // Set before any synchronization runs, so no call reaches a real device.
    getSnmpService().setProxy(proxy);

    loadMibs();
  }

  @SuppressWarnings("restriction")
  @Test
  public void testReadingAssets() throws ContextException, DisconnectionException
  {
    CallerController caller = getContext().getContextManager().getCallerController();
    // Read from the global configuration context of the SNMP plugin. It is final so the anonymous
    // Expectations block can use it, and the expectation only matches when this same table is
    // passed.
    final DataTable mibDirectoryTable = Server.getPluginDirector().getContextManager().get(ContextUtils.pluginGlobalConfigContextPath("com.renretec.linkserver.plugin.device.snmp"), Server.getPluginDirector().getCallerController()).getVariable("mibDirectory", caller);
    mockery.checking(new Expectations() {
      {
        // The mock must receive this call once. Under jMock, any other call to it fails the test.
        oneOf(proxy).buildAssetDefinitions(mibDirectoryTable, "1.3.6");
      }
    });
    // A single synchronization with default parameters, which is what triggers the expected proxy
    // call.
    getContext().executeSynchronization(new SynchronizationParameters());

    assertEquals(21, getContext().getStatus().getStatus());
  }

  @After
  public void tearDown() throws DeviceException
  {
    // Unloads the MIBs that setUp loaded, so the next test starts without them.
    MIBDirectory.getMibDirectory().unloadAll();
  }

  public SnmpService getSnmpService()
  {
    return ((IpHostDeviceDriver) getDriver()).getSnmpService();
  }

}
