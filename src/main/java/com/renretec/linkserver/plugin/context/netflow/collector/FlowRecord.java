/*
 * Holds the fields of one NetFlow flow as plain properties. NetFlowV5Parser fills one for each
 * flow record of a packet, and FlowStorage turns each into two table rows, one per interface.
 * Nothing here checks or derives a value, so each getter returns whatever its setter last
 * received.
 */
package com.renretec.linkserver.plugin.context.netflow.collector;

import java.util.Date;

/**
 * One flow of a NetFlow export packet, as the exporting router (the sensor) reported it.
 */
public class FlowRecord
{
  /**
   * Host address of the exporter the packet came from, as text; the parser takes it from its
   * caller, not from the packet bytes.
   */
  private String sensor;
  /**
   * The parser derives it from the exporter's boot time plus the flow's last-packet uptime.
   * FlowStorage picks the day table from it, so it must be set before the record is stored.
   */
  private Date time;
  /**
   * Dotted IPv4 text built from the four address bytes, such as 10.0.0.1.
   */
  private String srcAddr;
  private String dstAddr;
  private String nextHop;
  private int inputInterface;
  private int outputInterface;
  /**
   * These counters are long because the packet carries them as unsigned 32-bit values, which can
   * exceed Integer.MAX_VALUE.
   */
  private long packets;
  private long bytes;
  private int srcPort;
  private int dstPort;
  private int tcpFlags;
  private int protocol;
  private int tos;
  private int srcAs;
  private int dstAs;
  
  public String getSensor()
  {
    return sensor;
  }
  
  public void setSensor(String sensor)
  {
    this.sensor = sensor;
  }
  
  /**
   * The end of the flow (its last packet).
   */
  public Date getTime()
  {
    return time;
  }
  
  public void setTime(Date time)
  {
    this.time = time;
  }
  
  public String getSrcAddr()
  {
    return srcAddr;
  }
  
  public void setSrcAddr(String srcAddr)
  {
    this.srcAddr = srcAddr;
  }
  
  public String getDstAddr()
  {
    return dstAddr;
  }
  
  public void setDstAddr(String dstAddr)
  {
    this.dstAddr = dstAddr;
  }
  
  public String getNextHop()
  {
    return nextHop;
  }
  
  public void setNextHop(String nextHop)
  {
    this.nextHop = nextHop;
  }
  
  public int getInputInterface()
  {
    return inputInterface;
  }
  
  public void setInputInterface(int inputInterface)
  {
    this.inputInterface = inputInterface;
  }
  
  public int getOutputInterface()
  {
    return outputInterface;
  }
  
  public void setOutputInterface(int outputInterface)
  {
    this.outputInterface = outputInterface;
  }
  
  public long getPackets()
  {
    return packets;
  }
  
  public void setPackets(long packets)
  {
    this.packets = packets;
  }
  
  public long getBytes()
  {
    return bytes;
  }
  
  public void setBytes(long bytes)
  {
    this.bytes = bytes;
  }
  
  public int getSrcPort()
  {
    return srcPort;
  }
  
  public void setSrcPort(int srcPort)
  {
    this.srcPort = srcPort;
  }
  
  public int getDstPort()
  {
    return dstPort;
  }
  
  public void setDstPort(int dstPort)
  {
    this.dstPort = dstPort;
  }
  
  public int getTcpFlags()
  {
    return tcpFlags;
  }
  
  public void setTcpFlags(int tcpFlags)
  {
    this.tcpFlags = tcpFlags;
  }
  
  public int getProtocol()
  {
    return protocol;
  }
  
  public void setProtocol(int protocol)
  {
    this.protocol = protocol;
  }
  
  public int getTos()
  {
    return tos;
  }
  
  public void setTos(int tos)
  {
    this.tos = tos;
  }
  
  public int getSrcAs()
  {
    return srcAs;
  }
  
  public void setSrcAs(int srcAs)
  {
    this.srcAs = srcAs;
  }
  
  public int getDstAs()
  {
    return dstAs;
  }
  
  public void setDstAs(int dstAs)
  {
    this.dstAs = dstAs;
  }
}
