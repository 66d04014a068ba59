/*
 * Runs the configuration management functions (backup, restore, configuration scripts, compliance
 * checks and baselines) against a device made in setUp, whose read-write settings point Cisco IOS
 * scripts at an SSH server started on 127.0.0.1. Each session on that server or on the Telnet
 * listener gets a RouterCommandLine, a small state machine that answers from the shared
 * configuration text and records configuration-mode lines in configured. Tests change the first
 * and assert on the second. setUp must run before each test, since every test needs the device and
 * the SSH server, and tearDown removes both.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.compliancepolicies.CompliancePolicy;
import com.renretec.linkserver.plugin.context.compliancepolicies.CompliancePolicyContext;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMContext;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMDeviceCiscoIOS;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMDeviceDetectorCiscoIOS;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMDeviceDetectorDlinkDfl800;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMDeviceDlinkDfl800;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMDeviceGeneric;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMFileServers;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMNetManagementFunctions;
import com.renretec.linkserver.plugin.device.ip.ftpserver.AbstractFileServer;
import com.renretec.linkserver.plugin.device.ip.ssh.KeyStorage;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHHelper;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHServer;
import com.renretec.linkserver.plugin.device.ip.sshd.ExperimentalShellFactory;
import com.renretec.linkserver.tests.ServerTestCase;

import ch.ethz.ssh2.Connection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Configuration management of an IP host reached over SSH: the device is an SSH server on this
 * machine whose shell answers like a router's command line (prompts, enable password, show and
 * configure commands).
 */
public class TestConfigurationManagement extends ServerTestCase
{
  /**
   * Driver id used both to create the device and to find the IP host plugin's global settings
   * context.
   */
  private static final String IP_HOST_DRIVER = "com.renretec.linkserver.plugin.device.ip";
  
  /**
   * Password the router's enable command expects; readWriteSettings puts the same value into the
   * privilegedPassword script variable, so the scripts can enter privileged mode.
   */
  private static final String PRIVILEGED_PASSWORD = "enable-secret";
  
  /**
   * Volatile because sessions read it on the SSH server's and the Telnet thread's threads, while a
   * test thread rewrites it between backups.
   */
  private volatile String configuration = "interface FastEthernet0/0\r\n ip address 192.168.1.1 255.255.255.0\r\n";
  
  /**
   * Lines entered in configuration mode.
   */
  private final List<String> configured = new CopyOnWriteArrayList<String>();
  
  /**
   * Started in setUp on a port the system picks; getPort() supplies that port to the device
   * settings.
   */
  private SSHServer router;
  
  private DefaultDeviceContext device;
  
  /**
   * Asks the base test case for its normal server setup, which this class needs for the device
   * manager and server contexts.
   */
  public TestConfigurationManagement()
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
    // Port 0 lets the system choose a free port. The key storage stores nothing and returns no
    // stored pair, so the host key is not kept between runs. Sessions open at the prompt
    // "router>", and the constructor reference lets the factory make a RouterCommandLine for them.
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
    }, new ExperimentalShellFactory("router>", RouterCommandLine::new));
    
    // Creates the device under user "admin" with the IP host driver; its address must be set
    // before read-write settings are useful.
    device = Server.getDeviceManager().create("admin", "router1", "router1", IP_HOST_DRIVER);
    device.setVariableField("connectionProperties", "address", "127.0.0.1", getCaller());
    // A random user with a random password on the router; the same credentials go into the
    // device's script variables.
    String user = router.createRandomUser();
    device.setVariable(CCMContext.V_CONFIG_READ_WRITE, getCaller(), readWriteSettings(user, router.getUserPassword(user)));
    waitForSync(device, 1);
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    // setUp may fail before the device exists, so deletion only happens when it was created.
    if (device != null)
    {
      deleteVirtualDevice(device);
    }
    router.stop();
    super.tearDown();
  }
  
  /**
   * A session on the router's command line.
   */
  private class RouterCommandLine implements Function<String, String>
  {
    /**
     * Set after "enable", so the next line is read as the password and not as a command.
     */
    private boolean askedPassword;
    private boolean enabled;
    private boolean configuring;
    private String copyUri;
    /**
     * Counts the empty lines answering the copy dialog: 1 asks for the user name, 2 for the file
     * name, 3 for the password.
     */
    private int copyQuestions;
    
    /**
     * Copies the running configuration to the SCP server of the URI (user@host/file) with the
     * password, as a router does.
     */
    private String copy(String password)
    {
      String user = copyUri.substring("scp://".length(), copyUri.indexOf('@'));
      String file = copyUri.substring(copyUri.lastIndexOf('/') + 1);
      // The dialog state is cleared before the transfer, so a failed or successful copy leaves the
      // session back at normal privileged commands.
      copyUri = null;
      copyQuestions = 0;
      // Body of the uploaded file; testBackupThroughScpServer expects exactly this text, with its
      // \r\n line ends, to be stored.
      String text = "!\r\nhostname router\r\n!\r\n" + configuration + "end\r\n";
      Connection conn = new Connection("127.0.0.1", CCMFileServers.get().getSSHServer().getPort());
      try
      {
        // Both the connect and the key exchange time out after 5000 ms, so a stuck file server
        // fails the test and does not hang it.
        conn.connect(null, 5000, 5000);
        if (!conn.authenticateWithPassword(user, password))
        {
          return "\r\n% Authentication failed.\r\n\r\n%Error writing " + file + " (Permission denied)\r\nrouter#";
        }
        SSHHelper.sendFileViaScp(conn.openSession(), new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), file, "0644");
        // text.length() equals the byte count, because ISO-8859-1 encodes every char as one byte.
        return "\r\n!\r\n" + text.length() + " bytes copied in 0.1 secs\r\nrouter#";
      }
      catch (IOException ex)
      {
        return "\r\n%Error writing " + file + " (" + ex.getMessage() + ")\r\nrouter#";
      }
      finally
      {
        // Runs on each path, including the authentication failure return.
        conn.close();
      }
    }
    
    @Override
    public String apply(String line)
    {
      // The order of checks is the command-line state: the password answer first, then the
      // unprivileged prompt, then configuration mode, then privileged commands.
      if (askedPassword)
      {
        askedPassword = false;
        // A wrong password drops back to the unprivileged prompt, and the user must send "enable"
        // again.
        enabled = line.equals(PRIVILEGED_PASSWORD);
        return enabled ? "\r\nrouter#" : "\r\n% Access denied\r\n\r\nrouter>";
      }
      if (!enabled)
      {
        // Before enabling, "enable" is the only accepted input.
        askedPassword = line.equals("enable");
        return askedPassword ? "\r\nPassword: " : "\r\n% Invalid input detected\r\nrouter>";
      }
      if (configuring)
      {
        // Every line except "end" is recorded verbatim in configured. "end" is never recorded,
        // since it only leaves configuration mode.
        if (line.equals("end"))
        {
          configuring = false;
          return "\r\nrouter#";
        }
        configured.add(line);
        // Lines opening an interface block, or indented lines inside it, get the interface prompt;
        // others get the plain configuration prompt.
        return line.startsWith("interface") || line.startsWith(" ") ? "\r\nrouter(config-if)#" : "\r\nrouter(config)#";
      }
      if (line.equals("term length 0") || line.equals("exit"))
      {
        return "\r\nrouter#";
      }
      if (line.equals("configure terminal"))
      {
        configuring = true;
        return "\r\nrouter(config)#";
      }
      if (line.startsWith("copy running-config scp://"))
      {
        copyUri = line.substring("copy running-config ".length());
        return "\r\nAddress or name of remote host [127.0.0.1]? ";
      }
      // Checked before the password step, so empty lines are answers that accept the defaults
      // shown in the brackets.
      if (copyUri != null && line.isEmpty())
      {
        return ++copyQuestions == 1 ? "\r\nDestination username [backup]? " : copyQuestions == 2 ? "\r\nDestination filename [config]? " : "\r\nWriting config \r\nPassword: ";
      }
      // The first line after the third question is taken as the file server password.
      if (copyUri != null && copyQuestions == 3)
      {
        return copy(line);
      }
      if (line.equals("show running-config"))
      {
        // The configuration is sent between a header and "end", as a router prints it; backups
        // read over the shell get their text from this reply.
        return "\r\nBuilding configuration...\r\n\r\nCurrent configuration : 120 bytes\r\n!\r\nhostname router\r\n!\r\n" + configuration + "!\r\nend\r\n\r\nrouter#";
      }
      return "\r\n% Invalid input detected\r\nrouter#";
    }
  }
  
  public void testBackupsStoredAndCompared() throws Exception
  {
    // The first backup reports a change, since the device has no stored configuration yet.
    DataRecord first = backup();
    assertTrue(first.getString("error"), first.getBoolean("successful"));
    assertTrue(first.getBoolean(CCMContextPlugin.FOF_BACKUP_CONFIGURATION_WAS_CHANGED));
    
    // Only the last octet of the address changes, from 1 to 2.
    configuration = "interface FastEthernet0/0\r\n ip address 192.168.1.2 255.255.255.0\r\n";
    
    DataRecord second = backup();
    assertTrue(second.getString("error"), second.getBoolean("successful"));
    assertTrue(second.getBoolean(CCMContextPlugin.FOF_BACKUP_CONFIGURATION_WAS_CHANGED));
    
    DataRecord third = backup();
    // The third backup sees the same text as the second, so the test expects no change.
    assertFalse(third.getBoolean(CCMContextPlugin.FOF_BACKUP_CONFIGURATION_WAS_CHANGED));
    
    DataTable configs = device.getVariable(CCMContextPlugin.V_CONFIGURATIONS, getCaller());
    // Two records, not three: the assertion expects a backup with no change not to be stored.
    assertEquals(2, configs.getRecordCount());
    
    // Record 0 is the older backup and record 1 the newer; their content is fetched before it is
    // read.
    Data older = configs.getRecord(0).getData("configuration");
    Data newer = configs.getRecord(1).getData("configuration");
    older.fetchData(device.getContextManager(), getCaller());
    newer.fetchData(device.getContextManager(), getCaller());
    
    // The stored text is expected with \n line ends, although the router answers with \r\n.
    assertTrue(older.toCleanString(), older.toCleanString().contains("hostname router\n!\ninterface FastEthernet0/0\n ip address 192.168.1.1 255.255.255.0\n"));
    
    String diff = ConfigUtils.getConfigsDiff(older, newer, false);
    assertTrue(diff, diff.contains("-1\n+2"));
  }
  
  public void testBackupOverTelnet() throws Exception
  {
    try (ServerSocket telnet = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")))
    {
      Thread server = new Thread(() -> serveTelnet(telnet), "Test telnet router");
      // Daemon, so a thread still waiting never keeps the JVM alive.
      server.setDaemon(true);
      server.start();
      
      // The settings are cloned and edited, then set back, so the change reaches the device
      // through setVariable.
      DataTable readWrite = device.getVariable(CCMContext.V_CONFIG_READ_WRITE, getCaller()).clone();
      DataRecord settings = readWrite.rec().getDataTable(CCMContext.VF_READ_WRITE_SETTINGS).rec();
      settings.setValue(CCMDeviceGeneric.VF_CONTROL_PROTOCOL, CCMDeviceGeneric.CONTROL_PROTOCOL_TELNET);
      // The Telnet port is the listener's real port; the user name and password stay those of the
      // SSH router, which serveTelnet checks.
      settings.getDataTable(CCMDeviceGeneric.VF_CONNECTION_SETTINGS).rec().setValue(CCMDeviceGeneric.VF_CONNECTION_SETTING_TELNET_PORT, telnet.getLocalPort());
      device.setVariable(CCMContext.V_CONFIG_READ_WRITE, getCaller(), readWrite);
      
      DataRecord result = backup();
      assertTrue(result.getString("error"), result.getBoolean("successful"));
      assertTrue(result.getString("configuration"), result.getString("configuration").contains("ip address 192.168.1.1 255.255.255.0"));
    }
  }
  
  /**
   * A router's Telnet line: asks for the user name and password (those of the SSH router), then
   * answers like its SSH command line. Telnet option negotiation is read and ignored.
   */
  private void serveTelnet(ServerSocket telnet)
  {
    // Serves a single connection and then returns.
    try (Socket socket = telnet.accept())
    {
      InputStream in = socket.getInputStream();
      OutputStream out = socket.getOutputStream();
      RouterCommandLine commandLine = new RouterCommandLine();
      String password = null;
      out.write("\r\nUser Access Verification\r\n\r\nUsername: ".getBytes(StandardCharsets.ISO_8859_1));
      
      StringBuilder line = new StringBuilder();
      int ch;
      while ((ch = in.read()) != -1)
      {
        // 255 is Telnet's command byte. After 250, subnegotiation bytes are skipped up to the pair
        // 255 240. Codes 251 to 254 carry one option byte, which is read and dropped. Other
        // commands take no further byte.
        if (ch == 255)
        {
          int command = in.read();
          if (command == 250)
          {
            // The second read happens only when the first returned 255, because && short-circuits.
            while (!(in.read() == 255 && in.read() == 240))
            {
            }
          }
          else if (command >= 251 && command <= 254)
          {
            in.read();
          }
          continue;
        }
        // A line ends at \r. The \n or NUL that Telnet sends after it is dropped so that it does
        // not start the next line.
        if (ch == '\n' || ch == 0)
        {
          continue;
        }
        if (ch != '\r')
        {
          line.append((char) ch);
          continue;
        }
        
        String reply;
        // A null password means the login has not started, so the first line is the user name, and
        // the password is looked up for it on the SSH router.
        if (password == null)
        {
          password = router.getUserPassword(line.toString());
          reply = "\r\nPassword: ";
        }
        else if (!password.isEmpty())
        {
          reply = line.toString().equals(password) ? "\r\nrouter>" : "\r\n% Login invalid\r\n\r\nUsername: ";
          password = "";
        }
        else
        {
          reply = commandLine.apply(line.toString());
        }
        // The buffer is cleared before the reply is written, so the next line starts empty.
        line.setLength(0);
        out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
      }
    }
    catch (IOException ex)
    {
      // Connection closed
    }
  }
  
  public void testBackupThroughScpServer() throws Exception
  {
    int port;
    // Opening and closing a socket on port 0 gives a free port number for the file server.
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    // The global settings of the IP host plugin, where the SCP file server is set up.
    Context ipHostSettings = getServerContext(ContextUtils.pluginGlobalConfigContextPath(IP_HOST_DRIVER));
    DataTable servers = ipHostSettings.getVariable(CCMFileServers.V_FILE_SERVERS, getCaller()).clone();
    servers.rec().setValue(CCMFileServers.VF_ADDRESS, "127.0.0.1");
    servers.rec().setValue(CCMFileServers.VF_SSH_ENABLED, true);
    servers.rec().setValue(CCMFileServers.VF_SSH_PORT, port);
    ipHostSettings.setVariable(CCMFileServers.V_FILE_SERVERS, getCaller(), servers);
    try
    {
      // Setting the variable is expected to start the file server on that port;
      // RouterCommandLine.copy connects to it.
      assertEquals(port, CCMFileServers.get().getSSHServer().getPort());
      
      DataTable readWrite = device.getVariable(CCMContext.V_CONFIG_READ_WRITE, getCaller()).clone();
      // With SCP transfer, the router is told to copy its running configuration to the file
      // server, which runs the copy dialog in RouterCommandLine.
      readWrite.rec().getDataTable(CCMContext.VF_READ_WRITE_SETTINGS).rec().setValue(CCMDeviceGeneric.VF_TRANSFER_PROTOCOL, CCMDeviceGeneric.TRANSFER_PROTOCOL_SCP);
      device.setVariable(CCMContext.V_CONFIG_READ_WRITE, getCaller(), readWrite);
      
      DataRecord result = backup();
      assertTrue(result.getString("error"), result.getBoolean("successful"));
      
      Data stored = device.getVariable(CCMContextPlugin.V_CONFIGURATIONS, getCaller()).rec().getData("configuration");
      stored.fetchData(device.getContextManager(), getCaller());
      // The stored text equals the uploaded file exactly, \r\n line ends included.
      assertEquals("!\r\nhostname router\r\n!\r\n" + configuration + "end\r\n", stored.toCleanString());
    }
    finally
    {
      // Reset to an empty default table so later tests start without the file server settings.
      ipHostSettings.setVariable(CCMFileServers.V_FILE_SERVERS, getCaller(), new DataTable(CCMFileServers.VFT_FILE_SERVERS, true));
    }
  }
  
  public void testBackupFetchedFromDeviceOverScp() throws Exception
  {
    String user = router.createRandomUser();
    // The configuration file sits on the SSH router for a new user; the DFL-800 settings below
    // fetch it from there.
    router.putFile("config.bak", user, "add Address ip4 lan_ip Address=192.168.1.1\n".getBytes(StandardCharsets.ISO_8859_1));
    
    DataTable settings = new DataTable(new CCMDeviceDlinkDfl800(null, CCMDeviceDetectorDlinkDfl800.DEVICE_TYPE_NAME).getSettingsTableFormat(), true);
    DataTable connection = settings.rec().getDataTable(CCMDeviceGeneric.VF_CONNECTION_SETTINGS);
    // A record is added only when the default connection table has none.
    DataRecord rec = connection.getRecordCount() > 0 ? connection.rec() : connection.addRecord();
    rec.setValue(CCMDeviceGeneric.VF_CONNECTION_SETTING_SSH_PORT, router.getPort());
    rec.setValue("userName", user);
    rec.setValue("password", router.getUserPassword(user));
    
    DataTable readWrite = new DataTable(CCMContext.FIFT_GET_CONFIGURATION_READ_WRITE_SETTINGS, true);
    readWrite.rec().setValue(CCMContext.VF_DEVICE_TYPE, CCMDeviceDetectorDlinkDfl800.DEVICE_TYPE_NAME);
    readWrite.rec().setValue(CCMContext.VF_READ_WRITE_SETTINGS, settings);
    device.setVariable(CCMContext.V_CONFIG_READ_WRITE, getCaller(), readWrite);
    
    // Uses configuration type "default" rather than the Cisco running type.
    DataRecord result = device.callFunction(CCMContextPlugin.F_BACKUP_CONFIGURATION, getCaller(), "default").rec();
    assertTrue(result.getString("error"), result.getBoolean("successful"));
    
    Data stored = device.getVariable(CCMContextPlugin.V_CONFIGURATIONS, getCaller()).rec().getData("configuration");
    stored.fetchData(device.getContextManager(), getCaller());
    assertEquals("add Address ip4 lan_ip Address=192.168.1.1\n", stored.toCleanString());
  }
  
  public void testSettingsOfAnotherDeviceType() throws Exception
  {
    // The Cisco settings made in setUp, converted below into the DFL-800 format.
    DataTable ciscoSettings = device.getVariable(CCMContext.V_CONFIG_READ_WRITE, getCaller()).rec().getDataTable(CCMContext.VF_READ_WRITE_SETTINGS);
    
    DataTable settings = getServerContext("netmanagement").callFunction(CCMNetManagementFunctions.F_GET_CONFIGURATION_READ_WRITE_SETTINGS, getCaller(), device.getPath(),
        CCMDeviceDetectorDlinkDfl800.DEVICE_TYPE_NAME, ciscoSettings);
    
    // The DFL-800 format is expected to have connection settings but no control protocol choice,
    // while script variables are carried over unchanged.
    assertTrue(settings.getFormat().hasField(CCMDeviceGeneric.VF_CONNECTION_SETTINGS));
    assertFalse(settings.getFormat().hasField(CCMDeviceGeneric.VF_CONTROL_PROTOCOL));
    assertEquals(ciscoSettings.rec().getDataTable(CCMContext.VF_SCRIPT_VARIABLES), settings.rec().getDataTable(CCMContext.VF_SCRIPT_VARIABLES));
  }
  
  public void testRestoreOverSsh() throws Exception
  {
    String restored = "!\ninterface FastEthernet0/0\n ip address 10.0.0.1 255.0.0.0\n!\nend\n";
    
    // One record, at least and at most: the type as a string and the configuration as binary data.
    TableFormat format = new TableFormat(1, 1);
    format.addField(FieldFormat.create("configurationType", 'S'));
    format.addField(FieldFormat.create("configuration", 'A'));
    DataTable input = new DataTable(format, CCMDeviceCiscoIOS.CONFIGURATION_TYPE_RUNNING, new Data(restored.getBytes(StandardCharsets.ISO_8859_1)));
    
    DataTable result = device.callFunction(CCMContext.F_WRITE_CONFIGURATION, getCaller(), input);
    
    assertTrue(result.rec().getBoolean("successful"));
    // Only the interface line and its address line are expected as recorded configuration lines.
    assertEquals("[interface FastEthernet0/0,  ip address 10.0.0.1 255.0.0.0]", configured.toString());
  }
  
  public void testRunConfigurationScript() throws Exception
  {
    TableFormat format = new TableFormat();
    format.addField(FieldFormat.create("name", 'S'));
    format.addField(FieldFormat.create("value", 'S'));
    DataTable parameters = new DataTable(format);
    parameters.addRecord().addString("IP").addString("10.0.0.5");
    parameters.addRecord().addString("MAC").addString("0001.0203.0405");
    
    // Runs the named script with IP and MAC as parameters; it is expected to send exactly one
    // configuration line built from them.
    DataTable result = device.callFunction(CCMContextPlugin.F_RUN_CONFIGURATION_SCRIPT, getCaller(), "Cisco IOS Add ARP", parameters);
    
    assertTrue(result.rec().getBoolean("successful"));
    assertEquals("[arp 10.0.0.5 0001.0203.0405 ARPA]", configured.toString());
  }
  
  public void testBackupCheckedAgainstCompliancePolicy() throws Exception
  {
    Context policies = getServerContext(ContextUtils.compliancePoliciesContextPath("admin"));
    // Creates a policy with a name, a description and the level 3 from the test data.
    policies.callFunction("create", getCaller(), "noPrivateAddress", "No 192.168.1.0/24 address", 3);
    Context policy = getServerContext(policies.getPath() + ".noPrivateAddress");
    
    DataTable rules = new DataTable(CompliancePolicy.VFT_RULE);
    DataRecord rule = rules.addRecord();
    rule.setValue(CompliancePolicy.VF_RULE_RULE, "addressOutside");
    rule.setValue(CompliancePolicy.VF_RULE_MODE, CompliancePolicy.RULE_MODE_LINE);
    // In line mode the expression is tested on each line as {X}; the only line equal to the
    // address line fails it.
    rule.setValue(CompliancePolicy.VF_RULE_EXPRESSION, "{X} != ' ip address 192.168.1.1 255.255.255.0'");
    policy.setVariable(CompliancePolicyContext.V_RULES, getCaller(), rules);
    
    // Links the device to the policy, so its backups are checked against the rules.
    device.setVariable(CCMContextPlugin.V_CCM_COMPLIANCE_POLICIES, getCaller(), new DataTable(CCMContextPlugin.VFT_CCM_COMPLIANCE_POLICIES, policy.getPath()));
    try
    {
      DataRecord result = backup();
      
      DataTable violations = result.getDataTable(CCMContextPlugin.FOF_POLICIES_VIOLATIONS);
      assertEquals(1, violations.getRecordCount());
      assertEquals("addressOutside", violations.rec().getString(CompliancePolicy.FOF_POLICY_VIOLATION_RULE));
      assertEquals(Integer.valueOf(5), violations.rec().getInt(CompliancePolicy.FOF_POLICY_VIOLATION_LINE_NUMBER));
    }
    finally
    {
      // Removes the policy even when an assertion fails, so other tests don't check backups
      // against it.
      policies.removeChild("noPrivateAddress");
    }
  }
  
  public void testBaselines() throws Exception
  {
    DataTable configs = new DataTable(CCMContextPlugin.VFT_CONFIGURATIONS);
    addConfiguration(configs, "running", "a");
    addConfiguration(configs, "startup", "b");
    addConfiguration(configs, "running", "c");
    device.setVariable(CCMContextPlugin.V_CONFIGURATIONS, getCaller(), configs);
    
    Context ccm = getServerContext(ContextUtils.pluginGlobalConfigContextPath("com.renretec.linkserver.plugin.context.ccm"));
    
    ccm.callFunction(CCMContextPlugin.F_BASELINE_WHOLE_NETWORK, getCaller());
    // The assertion expects the newest record of each type to become the baseline: b for startup
    // and c for running, and not a.
    assertEquals("[false, true, true]", baselines());
    
    ccm.callFunction(CCMContextPlugin.F_CLEAR_ALL_BASELINES, getCaller());
    assertEquals("[false, false, false]", baselines());
    
    // Beyond the limit the oldest records go, but a baseline stays
    configs = new DataTable(CCMContextPlugin.VFT_CONFIGURATIONS);
    // Three running records, of which the oldest, a, is marked as baseline next.
    addConfiguration(configs, "running", "a");
    addConfiguration(configs, "running", "b");
    addConfiguration(configs, "running", "c");
    configs.rec().setValue(CCMContextPlugin.VF_BASELINE, true);
    DataTable settings = device.getVariable("ccmCommon", getCaller());
    settings.rec().setValue("ccmMaxConfigurationsNumber", 2);
    // With a limit of 2 and three records, one goes. a stays as the baseline, so b, the oldest of
    // the rest, is the one removed, leaving a and c.
    assertEquals(1, ConfigUtils.cleanupConfigurations(settings, configs));
    assertEquals("a", configs.getRecord(0).getString(CCMContextPlugin.CONFIGURATION_LABEL));
    assertEquals("c", configs.getRecord(1).getString(CCMContextPlugin.CONFIGURATION_LABEL));
  }
  
  private void addConfiguration(DataTable configs, String type, String text)
  {
    DataRecord rec = configs.addRecord();
    // Records get their timestamp in the order added, and the label equals the configuration text,
    // so tests find records by label.
    rec.setValue(CCMContextPlugin.CONFIGURATION_TIMESTAMP, new Date());
    rec.setValue(CCMContextPlugin.CONFIGURATION_TYPE, type);
    rec.setValue(CCMContextPlugin.CONFIGURATION_LABEL, text);
    rec.setValue("configuration", new Data(text.getBytes(StandardCharsets.ISO_8859_1)));
  }
  
  /**
   * Joins the baseline flags of the stored records in order, for example "[false, true, true]".
   */
  private String baselines() throws Exception
  {
    StringBuilder res = new StringBuilder();
    for (DataRecord rec : device.getVariable(CCMContextPlugin.V_CONFIGURATIONS, getCaller()))
    {
      res.append(res.length() == 0 ? "[" : ", ").append(rec.getBoolean(CCMContextPlugin.VF_BASELINE));
    }
    return res.append("]").toString();
  }
  
  /**
   * Backs up the running configuration and returns the single result record with successful, error
   * and change fields.
   */
  private DataRecord backup() throws Exception
  {
    DataTable result = device.callFunction(CCMContextPlugin.F_BACKUP_CONFIGURATION, getCaller(), CCMDeviceCiscoIOS.CONFIGURATION_TYPE_RUNNING);
    return result.rec();
  }
  
  private DataTable readWriteSettings(String user, String password) throws Exception
  {
    // Settings in the Cisco IOS format, with SSH control and shell transfer, so the configuration
    // is read from command output and not from a file.
    DataTable settings = new DataTable(new CCMDeviceCiscoIOS(null, CCMDeviceDetectorCiscoIOS.DEVICE_TYPE_NAME).getSettingsTableFormat(), true);
    DataRecord rec = settings.rec();
    rec.setValue(CCMDeviceGeneric.VF_CONTROL_PROTOCOL, CCMDeviceGeneric.CONTROL_PROTOCOL_SSH);
    rec.setValue(CCMDeviceGeneric.VF_TRANSFER_PROTOCOL, CCMDeviceGeneric.TRANSFER_PROTOCOL_SHELL);
    
    DataTable connection = rec.getDataTable(CCMDeviceGeneric.VF_CONNECTION_SETTINGS);
    // The router's real port, with 5000 ms timeouts for connecting and for reading.
    connection.rec().setValue(CCMDeviceGeneric.VF_CONNECTION_SETTING_SSH_PORT, router.getPort());
    connection.rec().setValue(CCMDeviceGeneric.VF_CONNECTION_SETTING_CONNECT_TIMEOUT, 5000);
    connection.rec().setValue(CCMDeviceGeneric.VF_CONNECTION_SETTINGS_READ_TIMEOUT, 5000);
    
    DataTable variables = rec.getDataTable(CCMContext.VF_SCRIPT_VARIABLES);
    // Only the userName, password and privilegedPassword script variables are filled in; the rest
    // keep their default values.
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
    
    // Pairs the device type with its settings, in the form the read-write variable takes.
    DataTable value = new DataTable(CCMContext.FIFT_GET_CONFIGURATION_READ_WRITE_SETTINGS, true);
    value.rec().setValue(CCMContext.VF_DEVICE_TYPE, CCMDeviceDetectorCiscoIOS.DEVICE_TYPE_NAME);
    value.rec().setValue(CCMContext.VF_READ_WRITE_SETTINGS, settings);
    return value;
  }
}
