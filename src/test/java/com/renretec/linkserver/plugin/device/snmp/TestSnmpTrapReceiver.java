/*
 * Starts a trap receiver on a free UDP port, sends it one SNMPv2c trap with SNMP4J, and waits
 * until the fire count of the trap event on the expected context has grown by one. The count is
 * read before sending, so events fired earlier by the server do not matter. tearDown stops the
 * receiver while it still works, so the port is freed for the next test.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.Context;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

import java.net.DatagramSocket;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * A trap sent to the trap receiver becomes a "trap" event of the context of its agent's address
 * (a device for 127.0.0.1, or else the administration context), carrying the trap OID and the
 * variable bindings.
 */
public class TestSnmpTrapReceiver extends ServerTestCase
{
  private SnmpTrapReceiver receiver;
  
  public TestSnmpTrapReceiver()
  {
    super(SetupType.NORMAL);
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    if (receiver != null && receiver.isWorkingNow())
    {
      receiver.stop();
    }
    super.tearDown();
  }
  
  public void testTrapBecomesEvent() throws Exception
  {
    int port;
    // Port 0 finds a free UDP port, and the socket is closed so the receiver can bind that port.
    try (DatagramSocket socket = new DatagramSocket(0))
    {
      port = socket.getLocalPort();
    }
    receiver = new SnmpTrapReceiver("udp", port, "TEST_TRAP_LISTENER".getBytes());
    receiver.run();
    
    // The target follows the receiver's routing: a device registered for the loopback address gets
    // the event, and without one the administration context gets it.
    Context device = Server.getDeviceManager().findDevice("127.0.0.1", getCaller());
    Context target = device != null ? device : getServerContext("administration");
    long before = target.getEventData(SnmpServiceDefinition.E_TRAP).getFireCount();
    
    Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
    try
    {
      CommunityTarget agent = new CommunityTarget(new UdpAddress("127.0.0.1/" + port), new OctetString("public"));
      agent.setVersion(SnmpConstants.version2c);
      PDU trap = new PDU();
      trap.setType(PDU.TRAP);
      // A v2c trap must begin with the sysUpTime and snmpTrapOID bindings in this order, and the
      // third binding is the payload.
      trap.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(4200)));
      trap.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.6.3.1.1.5.1")));
      trap.add(new VariableBinding(new OID("1.3.6.1.2.1.1.5.0"), new OctetString("trap test")));
      snmp.send(trap, agent);
    }
    finally
    {
      snmp.close();
    }
    
    // The trap is handled asynchronously, so the loop polls every 50 ms for up to 10 s. The exact
    // assertEquals afterwards also catches a duplicate event.
    long deadline = System.currentTimeMillis() + 10000;
    while (target.getEventData(SnmpServiceDefinition.E_TRAP).getFireCount() == before && System.currentTimeMillis() < deadline)
    {
      Thread.sleep(50);
    }
    assertEquals(before + 1, target.getEventData(SnmpServiceDefinition.E_TRAP).getFireCount());
  }
}
