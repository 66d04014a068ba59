package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMContext;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMDeviceCiscoIOS;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMDeviceDetectorCiscoIOS;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMDeviceGeneric;
import com.renretec.linkserver.plugin.device.ip.ftpserver.AbstractFileServer;
import com.renretec.linkserver.plugin.device.ip.ssh.KeyStorage;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHServer;
import com.renretec.linkserver.plugin.device.ip.sshd.ExperimentalShellFactory;
import com.renretec.linkserver.tests.ServerTestCase;

import java.security.KeyPair;

/**
 * Backs up the configuration of an IP host over SSH: the device is an SSH server on this machine
 * whose shell answers like a router's command line. Two backups are stored, the second after the
 * configuration changed, and compared.
 */
public class TestConfigurationBackup extends ServerTestCase
{
  private static final String IP_HOST_DRIVER = "com.renretec.linkserver.plugin.device.ip";
  
  private static final String PRIVILEGED_PASSWORD = "enable-secret";
  
  private volatile String configuration = "interface FastEthernet0/0\r\n ip address 192.168.1.1 255.255.255.0\r\n";
  
  private SSHServer router;
  
  private DefaultDeviceContext device;
  
  public TestConfigurationBackup()
  {
    super(SetupType.NORMAL);
  }
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    
    router = new SSHServer(new AbstractFileServer.ServerAddress()
    {
      @Override
      public String getLocalAddress()
      {
        return "127.0.0.1";
      }
    });
    router.start(0, new KeyStorage()
    {
      @Override
      public boolean writeKeyPair(String keyType, KeyPair keyPair)
      {
        return false;
      }
      
      @Override
      public KeyPair readKeyPair(String keyType)
      {
        return null;
      }
    }, new ExperimentalShellFactory("router>", this::answer));
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    if (device != null)
    {
      deleteVirtualDevice(device);
    }
    router.stop();
    super.tearDown();
  }
  
  /**
   * The router's command line: enable asks for the privileged password, show prints the
   * configuration.
   */
  private String answer(String line)
  {
    if (line.equals("enable"))
    {
      return "\r\nPassword: ";
    }
    if (line.startsWith("show ") && line.endsWith("-config"))
    {
      return "\r\nBuilding configuration...\r\n\r\nCurrent configuration : 120 bytes\r\n!\r\nhostname router\r\n!\r\n" + configuration + "!\r\nend\r\n\r\nrouter#";
    }
    if (line.equals(PRIVILEGED_PASSWORD) || line.equals("term length 0"))
    {
      return "\r\nrouter#";
    }
    return "\r\n% Invalid input detected\r\nrouter#";
  }
  
  public void testBackupOverSshStoredAndCompared() throws Exception
  {
    device = Server.getDeviceManager().create("admin", "router1", "router1", IP_HOST_DRIVER);
    device.setVariableField("connectionProperties", "address", "127.0.0.1", getCaller());
    
    String user = router.createRandomUser();
    device.setVariable(CCMContext.V_CONFIG_READ_WRITE, getCaller(), readWriteSettings(user, router.getUserPassword(user)));
    waitForSync(device, 1);
    
    DataRecord first = backup();
    assertTrue(first.getString("error"), first.getBoolean("successful"));
    assertTrue(first.getBoolean(CCMContextPlugin.FOF_BACKUP_CONFIGURATION_WAS_CHANGED));
    
    configuration = "interface FastEthernet0/0\r\n ip address 192.168.1.2 255.255.255.0\r\n";
    
    DataRecord second = backup();
    assertTrue(second.getString("error"), second.getBoolean("successful"));
    assertTrue(second.getBoolean(CCMContextPlugin.FOF_BACKUP_CONFIGURATION_WAS_CHANGED));
    
    DataRecord third = backup();
    assertFalse(third.getBoolean(CCMContextPlugin.FOF_BACKUP_CONFIGURATION_WAS_CHANGED));
    
    DataTable configs = device.getVariable(CCMContextPlugin.V_CONFIGURATIONS, getCaller());
    assertEquals(2, configs.getRecordCount());
    
    Data older = configs.getRecord(0).getData("configuration");
    Data newer = configs.getRecord(1).getData("configuration");
    older.fetchData(device.getContextManager(), getCaller());
    newer.fetchData(device.getContextManager(), getCaller());
    
    assertTrue(older.toCleanString(), older.toCleanString().contains("hostname router\n!\ninterface FastEthernet0/0\n ip address 192.168.1.1 255.255.255.0\n"));
    
    String diff = ConfigUtils.getConfigsDiff(older, newer, false);
    assertTrue(diff, diff.contains("-1\n+2"));
  }
  
  private DataRecord backup() throws Exception
  {
    DataTable result = device.callFunction(CCMContextPlugin.F_BACKUP_CONFIGURATION, getCaller(), CCMDeviceCiscoIOS.CONFIGURATION_TYPE_RUNNING);
    return result.rec();
  }
  
  private DataTable readWriteSettings(String user, String password) throws Exception
  {
    DataTable settings = new DataTable(new CCMDeviceCiscoIOS(null, CCMDeviceDetectorCiscoIOS.DEVICE_TYPE_NAME).getSettingsTableFormat(), true);
    DataRecord rec = settings.rec();
    rec.setValue(CCMDeviceGeneric.VF_CONTROL_PROTOCOL, CCMDeviceGeneric.CONTROL_PROTOCOL_SSH);
    rec.setValue(CCMDeviceGeneric.VF_TRANSFER_PROTOCOL, CCMDeviceGeneric.TRANSFER_PROTOCOL_SHELL);
    
    DataTable connection = rec.getDataTable(CCMDeviceGeneric.VF_CONNECTION_SETTINGS);
    connection.rec().setValue(CCMDeviceGeneric.VF_CONNECTION_SETTING_SSH_PORT, router.getPort());
    connection.rec().setValue(CCMDeviceGeneric.VF_CONNECTION_SETTING_CONNECT_TIMEOUT, 5000);
    connection.rec().setValue(CCMDeviceGeneric.VF_CONNECTION_SETTINGS_READ_TIMEOUT, 5000);
    
    DataTable variables = rec.getDataTable(CCMContext.VF_SCRIPT_VARIABLES);
    for (DataRecord each : variables)
    {
      String name = each.getString("scriptTableVariableName");
      if (name.equals("userName"))
      {
        each.setValue("scriptTableVariableValue", user);
      }
      else if (name.equals("password"))
      {
        each.setValue("scriptTableVariableValue", password);
      }
      else if (name.equals("privilegedPassword"))
      {
        each.setValue("scriptTableVariableValue", PRIVILEGED_PASSWORD);
      }
    }
    
    DataTable value = new DataTable(CCMContext.FIFT_GET_CONFIGURATION_READ_WRITE_SETTINGS, true);
    value.rec().setValue(CCMContext.VF_DEVICE_TYPE, CCMDeviceDetectorCiscoIOS.DEVICE_TYPE_NAME);
    value.rec().setValue(CCMContext.VF_READ_WRITE_SETTINGS, settings);
    return value;
  }
}
