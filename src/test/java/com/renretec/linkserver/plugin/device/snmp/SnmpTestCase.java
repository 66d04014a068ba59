/*
 * Gives the SNMP tests one agent port per JVM. getAgentPort resolves it once, either from the
 * property or by starting a local snmpd and polling it until it answers, and caches the result in
 * a static field that later calls and createSettings reuse. setUp builds fresh connection settings
 * from that port for each test. pointAtAgent writes the same address, port and timeout into a
 * device context, and agentAnswers lets tests skip their checks when no agent can be reached.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Before;

/**
 * Base of the tests that talk to an SNMP agent on this machine. With the system properties
 * "snmp.test.address" and "snmp.test.port" the tests use that agent (read community "public");
 * without them they start Debian's snmpd (/usr/sbin/snmpd, if installed) on 127.0.0.1 and a free
 * UDP port, from a configuration written to a temporary folder, and stop it when the test JVM
 * ends.
 */
public abstract class SnmpTestCase extends Assert
{
  private static final String SNMPD = "/usr/sbin/snmpd";
  
  public static final String AGENT_ADDRESS = System.getProperty("snmp.test.address", "127.0.0.1");
  
  /**
   * Null until resolved. A failed start stores 0, which is not null, so the start is tried only
   * once per JVM.
   */
  private static Integer agentPort = Integer.getInteger("snmp.test.port");
  
  private static Process agent;
  
  protected DataRecord connectionProperties;
  
  @Before
  public void setUp() throws ContextException, IOException
  {
    connectionProperties = createSettings();
  }
  
  /**
   * The agent's port: the one given, else that of a local snmpd started now (0 when none can
   * be started).
   */
  public static synchronized int getAgentPort()
  {
    // synchronized keeps two tests that both find the port unset from starting two agents.
    if (agentPort == null)
    {
      agentPort = startLocalAgent();
    }
    return agentPort;
  }
  
  private static int startLocalAgent()
  {
    if (!new File(SNMPD).canExecute())
    {
      return 0;
    }
    try
    {
      int port;
      // Binding port 0 asks the system for a free UDP port, and the socket is closed again so that
      // snmpd can bind that port.
      try (DatagramSocket socket = new DatagramSocket(0))
      {
        port = socket.getLocalPort();
      }
      File dir = Files.createTempDirectory("snmpd-test").toFile();
      File config = new File(dir, "snmpd.conf");
      // The configuration binds the agent to the loopback interface only and grants read access
      // with community "public" to local requests.
      String text = "agentAddress udp:127.0.0.1:" + port + "\nrocommunity public 127.0.0.1\nsysLocation test\nsysContact test@localhost\n";
      Files.write(config.toPath(), text.getBytes(StandardCharsets.US_ASCII));
      // -f keeps snmpd in the foreground, so the Process is the agent itself and destroy stops it.
      // -C skips the default configuration files, so only the one written here applies.
      ProcessBuilder builder = new ProcessBuilder(SNMPD, "-f", "-C", "-c", config.getPath(), "-Lf", new File(dir, "snmpd.log").getPath(), "-m", "", "-p",
          new File(dir, "snmpd.pid").getPath());
      builder.redirectErrorStream(true).redirectOutput(new File(dir, "snmpd.out"));
      agent = builder.start();
      final Process started = agent;
      // The hook stops snmpd when the test JVM exits, whichever test started it.
      Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
      agentPort = port;
      // Polls every 200 ms for up to 10 s and gives up early if snmpd exits. On timeout the
      // process is stopped and 0 is returned, so tests check nothing instead of failing.
      long deadline = System.currentTimeMillis() + 10000;
      while (System.currentTimeMillis() < deadline && started.isAlive())
      {
        if (answers(port))
        {
          return port;
        }
        Thread.sleep(200);
      }
      started.destroy();
      return 0;
    }
    catch (Exception ex)
    {
      // Failing to write the files or to start the process also means no agent, so the port is 0.
      return 0;
    }
  }
  
  public static DataRecord createSettings()
  {
    return createSettings(getAgentPort());
  }
  
  private static DataRecord createSettings(int port)
  {
    DataRecord settings = new DataRecord(SnmpServiceDefinition.VFT_SETTINGS_ALONE);
    settings.setValue(SnmpServiceDefinition.VF_PORT, port);
    settings.setValue(SnmpServiceDefinition.VF_TIMEOUT, 1000L);
    return settings;
  }
  
  /**
   * Points an SNMP device at the agent: the address of its connection properties, and the agent's
   * port and a timeout of 1 s in its settings.
   */
  public static void pointAtAgent(Context device, CallerController caller) throws ContextException
  {
    DataTable address = device.getVariable(SnmpDeviceDriver.V_CONNECTION_PROPERTIES, caller);
    address.rec().setValue("address", AGENT_ADDRESS);
    device.setVariable(SnmpDeviceDriver.V_CONNECTION_PROPERTIES, caller, address);
    DataTable settings = device.getVariable(SnmpServiceDefinition.V_SETTINGS, caller);
    settings.rec().setValue(SnmpServiceDefinition.VF_PORT, getAgentPort());
    settings.rec().setValue(SnmpServiceDefinition.VF_TIMEOUT, 1000L);
    device.setVariable(SnmpServiceDefinition.V_SETTINGS, caller, settings);
  }
  
  /**
   * Whether the agent answers a GET of sysUpTime.0.
   */
  public static boolean agentAnswers()
  {
    int port = getAgentPort();
    // Port 0 means no agent could be started, so no probe is sent.
    return port > 0 && answers(port);
  }
  
  private static boolean answers(int port)
  {
    try
    {
      SnmpDeviceProxy proxy = new SnmpDeviceProxy(AGENT_ADDRESS, createSettings(port), false);
      try
      {
        // Any non-null value counts as an answer, and any exception, such as a timeout, counts as
        // none.
        return proxy.getVariable("1.3.6.1.2.1.1.3.0", new SnmpData()) != null;
      }
      finally
      {
        // The connection is closed in finally, so a failed probe does not leave it open.
        proxy.closeConnectionGuarded();
      }
    }
    catch (Exception ex)
    {
      return false;
    }
  }
}
