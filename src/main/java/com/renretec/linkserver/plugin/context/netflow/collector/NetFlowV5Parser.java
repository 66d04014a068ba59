/*
 * Decodes a NetFlow v5 datagram into FlowRecords, using a big-endian ByteBuffer limited to the
 * received length. It first checks the version, and the record count against the length. It then
 * reads each 48-byte record field by field, skipping the fields it does not keep, and turns every
 * uptime stamp into a Date using the header's clock.
 */
package com.renretec.linkserver.plugin.context.netflow.collector;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.renretec.linkserver.plugin.context.netflow.Lres;

/**
 * Reads NetFlow version 5 export packets: a 24-byte header (version, count, sysUptime, unix_secs, unix_nsecs,
 * flow_sequence, engine type and id, sampling interval) followed by count 48-byte flow records. All fields are
 * unsigned, in network byte order.
 */
public class NetFlowV5Parser
{
  public static final int VERSION = 5;
  public static final int HEADER_LENGTH = 24;
  public static final int RECORD_LENGTH = 48;
  /**
   * A count above this is rejected before any record is read.
   */
  public static final int MAX_RECORDS = 30;
  
  /**
   * Returns the flows of the packet, with the sensor set to the exporter's address.
   * 
   * @throws IllegalArgumentException
   *           if the packet is not a complete NetFlow v5 packet
   */
  public static List<FlowRecord> parse(byte[] data, int length, String sensor)
  {
    // ByteBuffer defaults to big-endian, which matches network byte order. Its limit is length, so
    // bytes past the datagram are never read.
    ByteBuffer buf = ByteBuffer.wrap(data, 0, length);
    
    try
    {
      int version = unsignedShort(buf);
      if (version != VERSION)
      {
        throw new IllegalArgumentException(MessageFormat.format(Lres.get().getString("errUnsupportedVersion"), version));
      }
      
      int count = unsignedShort(buf);
      // Example: count 30 needs at least 24 + 30 * 48 = 1464 bytes. A shorter packet is rejected
      // here instead of failing partway through a record.
      if (count > MAX_RECORDS || length < HEADER_LENGTH + count * RECORD_LENGTH)
      {
        throw new IllegalArgumentException(MessageFormat.format(Lres.get().getString("errBadPacketLength"), length, count));
      }
      
      long sysUptime = unsignedInt(buf);
      long unixSecs = unsignedInt(buf);
      long unixNsecs = unsignedInt(buf);
      buf.position(buf.position() + 8); // flow_sequence, engine type and id, sampling interval
      
      // Wall-clock time of the exporter's boot, so that the uptime stamps of the flows become dates
      long bootMillis = unixSecs * 1000 + unixNsecs / 1000000 - sysUptime;
      
      List<FlowRecord> flows = new ArrayList<FlowRecord>(count);
      
      for (int i = 0; i < count; i++)
      {
        FlowRecord flow = new FlowRecord();
        flow.setSensor(sensor);
        flow.setSrcAddr(address(buf));
        flow.setDstAddr(address(buf));
        flow.setNextHop(address(buf));
        flow.setInputInterface(unsignedShort(buf));
        flow.setOutputInterface(unsignedShort(buf));
        flow.setPackets(unsignedInt(buf));
        flow.setBytes(unsignedInt(buf));
        // Read only to move past the first-packet uptime.
        unsignedInt(buf); // first
        long last = unsignedInt(buf);
        // Example: unix_secs 1000, unix_nsecs 500000000 and sysUptime 20000 give bootMillis
        // 1000000 + 500 - 20000 = 980500. A last of 19000 then dates the flow at 999500 ms, one
        // second before the export.
        flow.setTime(new Date(bootMillis + last));
        flow.setSrcPort(unsignedShort(buf));
        flow.setDstPort(unsignedShort(buf));
        buf.get(); // pad1
        flow.setTcpFlags(unsignedByte(buf));
        flow.setProtocol(unsignedByte(buf));
        flow.setTos(unsignedByte(buf));
        flow.setSrcAs(unsignedShort(buf));
        flow.setDstAs(unsignedShort(buf));
        buf.position(buf.position() + 4); // src_mask, dst_mask, pad2
        flows.add(flow);
      }
      
      return flows;
    }
    catch (BufferUnderflowException ex)
    {
      // Any read past the limit becomes IllegalArgumentException, so callers handle a single
      // exception type; the count is reported as 0 here.
      throw new IllegalArgumentException(MessageFormat.format(Lres.get().getString("errBadPacketLength"), length, 0), ex);
    }
  }
  
  private static String address(ByteBuffer buf)
  {
    return unsignedByte(buf) + "." + unsignedByte(buf) + "." + unsignedByte(buf) + "." + unsignedByte(buf);
  }
  
  private static int unsignedByte(ByteBuffer buf)
  {
    return buf.get() & 0xFF;
  }
  
  private static int unsignedShort(ByteBuffer buf)
  {
    return buf.getShort() & 0xFFFF;
  }
  
  private static long unsignedInt(ByteBuffer buf)
  {
    // Masking widens without sign, so a getInt of -1 becomes 4294967295.
    return buf.getInt() & 0xFFFFFFFFL;
  }
}
