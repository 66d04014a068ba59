/*
 * Starts a NetFlow collector on a free loopback port and sends it one malformed datagram and two
 * version 5 packets carrying three flows. The netflow context's top functions are then checked for
 * rankings, totals and the endpoint filter. The builder below writes the standard 24-byte v5
 * header and 48-byte flow records, so every expected number follows from the flow arrays.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.context.netflow.collector.NetFlowCollector;
import com.renretec.linkserver.plugin.context.netflow.dns.DnsHostResolver;
import com.renretec.linkserver.tests.ServerTestCase;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * NetFlow v5 packets sent to the collector's UDP port make the top functions of the netflow context answer with
 * their flows ranked by bytes.
 */
public class TestNetFlowCollector extends ServerTestCase
{
  public TestNetFlowCollector()
  {
    super(SetupType.NORMAL);
  }
  
  @Test
  public void testTopFunctionsRankReceivedFlows() throws Exception
  {
    // Switched off before any flow arrives; the conversations below are expected under dotted
    // addresses such as 10.0.0.3.
    DnsHostResolver.get().setEnabled(false);
    NetFlowCollector collector = NetFlowContextPlugin.startCollector("127.0.0.1", 0);
    
    try (DatagramSocket sender = new DatagramSocket())
    {
      // Four bytes are shorter than the 24-byte header, so this datagram must not count among the
      // two received packets asserted below.
      send(sender, collector.getPort(), new byte[] { 0, 5, 0, 3 }); // a broken packet, ignored
      send(sender, collector.getPort(), packet(new int[][] { { 1, 2, 5001, 80, 6, 1000, 10 }, { 3, 4, 5002, 443, 6, 5000, 20 } }));
      send(sender, collector.getPort(), packet(new int[][] { { 1, 2, 5003, 53, 17, 300, 3 } }));
      
      // Delivery is asynchronous, so this polls every 50 ms for all three flows and gives up after
      // ten seconds, letting a lost datagram fail on the assertions instead of hanging.
      long deadline = System.currentTimeMillis() + 10000;
      while (collector.getReceivedFlows() < 3 && System.currentTimeMillis() < deadline)
      {
        Thread.sleep(50);
      }
      assertEquals(2, collector.getReceivedPackets());
    }
    
    Context netflow = getServerContext(NetFlowContextPlugin.CTX_NETFLOW);
    
    // Each flow counts for its source and its destination port
    DataTable apps = netflow.callFunction("getTopApplications", getCaller(), 10);
    // Three flows with two ports each: 5002 and 443 at 5000 bytes, 5001 and 80 at 1000, and 5003
    // and 53 at 300.
    assertEquals(6, apps.getRecordCount());
    long[] bytes = { 5000, 5000, 1000, 1000, 300, 300 };
    for (int i = 0; i < bytes.length; i++)
    {
      assertEquals(bytes[i], apps.getRecord(i).getLong("bytes").longValue());
    }
    // The two 5000-byte entries tie, so https (port 443) may come first or second.
    assertTrue(apps.getRecord(0).getString("app").equals("https") || apps.getRecord(1).getString("app").equals("https"));
    assertEquals(Integer.valueOf(443), apps.getRecord(apps.getRecord(0).getString("app").equals("https") ? 0 : 1).getInt("port"));
    
    // The two flows between 10.0.0.1 and 10.0.0.2 make one conversation
    DataTable conversations = netflow.callFunction("getTopConversations", getCaller(), 10);
    assertEquals(2, conversations.getRecordCount());
    assertEquals("10.0.0.3 <-> 10.0.0.4", conversations.getRecord(0).getString("conversation"));
    assertEquals(5000L, conversations.getRecord(0).getLong("bytes").longValue());
    assertEquals("10.0.0.1 <-> 10.0.0.2", conversations.getRecord(1).getString("conversation"));
    // The two flows between hosts 1 and 2 add up to 1000 + 300 bytes and 10 + 3 packets.
    assertEquals(1300L, conversations.getRecord(1).getLong("bytes").longValue());
    assertEquals(13L, conversations.getRecord(1).getLong("packets").longValue());
    
    // An endpoint filter keeps the flows of that address; a filter value that is no address is refused
    apps = netflow.callFunction("getTopApplications", getCaller(), 10, null, null, 0, null, null, "10.0.0.3");
    assertEquals(2, apps.getRecordCount());
    assertEquals(5000L, apps.getRecord(1).getLong("bytes").longValue());
    try
    {
      netflow.callFunction("getTopApplications", getCaller(), 10, null, null, 0, null, null, "10.0.0.3' OR '1'='1");
      fail();
    }
    catch (ContextException ex)
    {
      // expected
    }
  }
  
  private static void send(DatagramSocket socket, int port, byte[] data) throws Exception
  {
    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
  }
  
  /**
   * A NetFlow v5 packet of flows given as {source host, destination host (10.0.0.x), source port, destination port,
   * protocol, bytes, packets}, ended a second ago, in on interface 1 and out on 2.
   */
  private static byte[] packet(int[][] flows)
  {
    ByteBuffer buf = ByteBuffer.allocate(24 + 48 * flows.length);
    long now = System.currentTimeMillis();
    // The header holds version 5, the record count, a system uptime of 100000 ms, the current Unix
    // seconds, zero nanoseconds, flow sequence 1, and zeros for engine and sampling.
    buf.putShort((short) 5).putShort((short) flows.length).putInt(100000).putInt((int) (now / 1000)).putInt(0).putInt(1).putInt(0);
    for (int[] f : flows)
    {
      buf.put(new byte[] { 10, 0, 0, (byte) f[0] }).put(new byte[] { 10, 0, 0, (byte) f[1] }).putInt(0);
      // Input interface 1, output 2, then packets (f[6]) before bytes (f[5]). Start and end
      // uptimes are 98000 and 99000, so the flow ended 1000 ms before the header's 100000.
      buf.putShort((short) 1).putShort((short) 2).putInt(f[6]).putInt(f[5]).putInt(98000).putInt(99000);
      buf.putShort((short) f[2]).putShort((short) f[3]).put((byte) 0).put((byte) 0).put((byte) f[4]).put((byte) 0);
      buf.putShort((short) 0).putShort((short) 0).putInt(0);
    }
    return buf.array();
  }
}
