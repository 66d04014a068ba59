package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.device.http.HttpService;
import com.renretec.linkserver.tests.DriverTestCase;
import com.renretec.linkserver.util.ping.PingHelper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;

import com.savarese.rocksaw.net.RawSocket;
import com.sun.net.httpserver.HttpServer;

/**
 * An IP host device for 127.0.0.1 synchronized with its services checking this machine: a port
 * opened by the test, a port closed, and a small web server of the test.
 */
public class TestIpHostDeviceDriver extends DriverTestCase
{
  private static final String ADDRESS = "127.0.0.1";
  
  private DefaultDeviceContext device;
  private ServerSocket openPort;
  /**
   * These are set only by the tests that need them; tearDown closes whichever are not null before
   * the base teardown.
   */
  private HttpServer webServer;
  
  @Override
  @Before
  public void setUp() throws Exception
  {
    super.setUp();
    // Each set call replaces a whole table. tcpSettings keeps the port field but gets no records,
    // so no port is checked until a test adds some.
    device = setUpDriver("com.renretec.linkserver.plugin.device.ip");
    set("connectionProperties", "<F=<<address><S>>><R=<" + ADDRESS + ">>");
    // Pinging needs raw sockets: these tests watch the other services
    set("pingSettings", "<F=<<enabled><B>>><R=<0>>");
    // The device of an earlier test keeps its settings
    set("httpSettings", "<F=<<enabled><B>>><R=<0>>");
    set("tcpSettings", "<F=<<port><I>>>");
  }
  
  @Override
  @After
  public void tearDown() throws Exception
  {
    if (openPort != null)
      openPort.close();
    if (webServer != null)
      webServer.stop(0);
    super.tearDown();
  }
  
  private void set(String variable, String encodedTable) throws Exception
  {
    device.setVariable(variable, getCaller(), new DataTable(encodedTable));
  }
  
  /**
   * Starts the device and waits for a full synchronization: the device of an earlier test
   * synchronized recently, so the periodic one would wait for the period.
   */
  private void synchronize() throws Exception
  {
    // The fire count is taken before starting, so the wait needs one more completion than this,
    // and an earlier synchronization cannot satisfy it.
    long done = device.getEventData(DefaultDeviceContext.E_SYNCHRONIZED).getFireCount();
    startSync(false);
    device.requestSynchronization();
    waitForSync(device, (int) done + 1);
  }
  
  private static int closedPort() throws Exception
  {
    // Binds a free port and releases it at once, leaving a port nothing listens on, where a
    // connection is expected to be refused.
    ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(ADDRESS));
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }
  
  private int startWebServer() throws Exception
  {
    webServer = HttpServer.create(new InetSocketAddress(ADDRESS, 0), 0);
    // Answers "fine" with status 200 under /ok; paths outside this context get the server's 404,
    // as the request test expects.
    webServer.createContext("/ok", exchange -> {
      byte[] body = "fine".getBytes("US-ASCII");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    webServer.start();
    return webServer.getAddress().getPort();
  }
  
  public void testTcpServiceReportsOpenPortUpAndClosedPortDown() throws Exception
  {
    openPort = new ServerSocket(0, 5, InetAddress.getByName(ADDRESS));
    int open = openPort.getLocalPort();
    int closed = closedPort();
    set("tcpSettings", "<F=<<port><I>>><R=<" + open + ">><R=<" + closed + ">>");
    
    synchronize();
    
    assertTrue(device.isOnline());
    // Each port's result lands in its own variable: genericTcp followed by the port number.
    assertTrue(device.getVariable("genericTcp" + open, getCaller()).rec().getBoolean("successful"));
    DataTable down = device.getVariable("genericTcp" + closed, getCaller());
    assertFalse(down.rec().getBoolean("successful"));
    assertNotNull(down.rec().getString("error"));
  }
  
  public void testHttpServiceReportsServerStatusAndRequestFunctionItsOwnPath() throws Exception
  {
    int port = startWebServer();
    set("httpSettings", "<F=<<enabled><B>><<protocol><S>><<port><I>><<url><S>>><R=<1><http><" + port + "></ok>>");
    
    synchronize();
    
    DataTable http = device.getVariable("http", getCaller());
    assertTrue(http.rec().getBoolean("successful"));
    assertEquals(200, http.rec().getInt("statusCode").intValue());
    
    DataTable request = new DataTable(HttpService.FIFT_HTTP_EXECUTE_REQUEST, true);
    // The request asks for a path the web server does not serve.
    request.rec().setValue("url", "/missing");
    DataTable missing = device.callFunction(HttpService.F_HTTP_EXECUTE_REQUEST, getCaller(), request);
    assertFalse(missing.rec().getBoolean("successful"));
    assertEquals(404, missing.rec().getInt("statusCode").intValue());
  }
  
  /**
   * Runs where raw ICMP sockets can be opened (the raw socket library or its stand-in, as root);
   * elsewhere there is nothing to ping with.
   */
  public void testPingServiceAndFunctionAnswerWithRoundTripTime() throws Exception
  {
    try
    {
      // Any Throwable, including a failure to load the native library, skips the test with a
      // warning.
      PingHelper.createSocket(RawSocket.PF_INET, PingHelper.ICMP_PROTOCOL, 1000).close();
    }
    catch (Throwable ex)
    {
      Logger.getLogger("ag.device.ip").warn("Ping not tried, no raw socket: " + ex);
      return;
    }
    
    set("pingSettings", "<F=<<enabled><B>>><R=<1>>");
    
    synchronize();
    
    DataTable ping = device.getVariable("ping", getCaller());
    assertTrue(ping.rec().getBoolean("successful"));
    assertNotNull(ping.rec().getInt("averageTime"));
    assertTrue(device.isOnline());
    
    DataTable answer = device.callFunction("ping", getCaller(), true, 64, 3, 2, 1000L);
    assertTrue(answer.rec().getBoolean("successful"));
    assertNotNull(answer.rec().getInt("lastTime"));
  }
  
  public void testHostIsOfflineWhenEveryEnabledServiceFails() throws Exception
  {
    set("httpSettings", "<F=<<enabled><B>><<protocol><S>><<port><I>><<url><S>>><R=<1><http><" + closedPort() + "></>>");
    
    // HTTP to a closed port is the only enabled service, since ping was turned off and tcpSettings
    // emptied in setUp, so every enabled check fails.
    synchronize();
    
    assertFalse(device.isOnline());
    // The driver's status must name the failed service and doubles as the failure message.
    assertTrue(getDriver().getStatus(), getDriver().getStatus().contains("http"));
  }
}
