/*
 * Runs one daemon thread that blocks on a UDP socket and parses each datagram as a NetFlow v5
 * packet tagged with the sender's address. The thread passes the flows to FlowStorage.store. The
 * constructor binds the socket and starts the thread. stop clears running and closes the socket to
 * unblock receive.
 */
package com.renretec.linkserver.plugin.context.netflow.collector;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.List;

import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;

/**
 * Receives NetFlow export packets on a UDP port and hands their flows to the flow storage. Each packet's sender is
 * the sensor (the exporting router) of its flows.
 */
public class NetFlowCollector implements Runnable
{
  /**
   * The largest possible datagram, so no export packet is cut short.
   */
  private static final int MAX_PACKET_SIZE = 65535;
  
  private final DatagramSocket socket;
  private final FlowStorage storage;
  private final Thread thread;
  
  private volatile boolean running = true;
  /**
   * Written only by the receive thread, after a successful store; volatile so getters called on
   * other threads see current counts.
   */
  private volatile long receivedPackets;
  private volatile long receivedFlows;
  
  /**
   * Binds the port (0 picks a free one) on the given local address (null for all) and starts receiving.
   */
  public NetFlowCollector(String bindAddress, int port, FlowStorage storage) throws SocketException
  {
    this.storage = storage;
    InetSocketAddress address = bindAddress == null || bindAddress.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(bindAddress, port);
    socket = new DatagramSocket(address);
    thread = new Thread(this, "NetFlowCollector-" + socket.getLocalPort());
    thread.setDaemon(true);
    thread.start();
  }
  
  public int getPort()
  {
    return socket.getLocalPort();
  }
  
  public long getReceivedPackets()
  {
    return receivedPackets;
  }
  
  public long getReceivedFlows()
  {
    return receivedFlows;
  }
  
  @Override
  public void run()
  {
    byte[] buffer = new byte[MAX_PACKET_SIZE];
    
    while (running)
    {
      // A fresh DatagramPacket each time because receive shrinks its length to the datagram
      // received. The buffer itself is reused, since parse has copied the values into FlowRecords
      // before the next receive.
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      try
      {
        socket.receive(packet);
      }
      catch (IOException ex)
      {
        // stop closes the socket, which makes receive throw. running is already false by then, so
        // that exception is not logged and the loop ends.
        if (running)
        {
          NetFlowContextPlugin.LOGGER.warn(Lres.get().getString("errReceive"), ex);
        }
        continue;
      }
      
      InetAddress sender = packet.getAddress();
      try
      {
        List<FlowRecord> flows = NetFlowV5Parser.parse(packet.getData(), packet.getLength(), sender.getHostAddress());
        storage.store(flows);
        receivedPackets++;
        receivedFlows += flows.size();
        NetFlowContextPlugin.LOGGER.debug("Received " + flows.size() + " flows from " + sender.getHostAddress());
      }
      catch (IllegalArgumentException ex)
      {
        NetFlowContextPlugin.LOGGER.warn(MessageFormat.format(Lres.get().getString("errBadPacket"), sender.getHostAddress(), ex.getMessage()));
      }
      catch (Exception ex)
      {
        NetFlowContextPlugin.LOGGER.error(MessageFormat.format(Lres.get().getString("errStoreFlows"), sender.getHostAddress()), ex);
      }
    }
  }
  
  public void stop()
  {
    running = false;
    socket.close();
    try
    {
      // Waits at most five seconds for the thread. An interrupt is set again on the calling thread
      // rather than swallowed.
      thread.join(5000);
    }
    catch (InterruptedException ex)
    {
      Thread.currentThread().interrupt();
    }
  }
}
