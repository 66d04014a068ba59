/*
 * Serves files over TFTP from the inherited file store, always as the user "tftp". start opens a
 * listening socket and gives it to a daemon thread running listen. listen starts one daemon thread
 * per read or write request, and that thread runs serve on a fresh socket, so each transfer
 * answers from its own port. sendFile and receiveFile run the lock-step block exchange; each waits
 * for the other side's reply and resends up to RETRIES times. The synchronized methods guard only
 * listener and thread, so transfers already under way keep their sockets after stop.
 */
package com.renretec.linkserver.plugin.device.ip.tftp;

import com.renretec.aggregate.common.Log;
import com.renretec.linkserver.plugin.device.ip.ftpserver.AbstractFileServer;
import com.renretec.linkserver.plugin.device.ip.ftpserver.ByteArrayFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketException;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPRequestPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;

/**
 * TFTP server taking and giving configuration files. TFTP knows no users: every transfer uses the
 * directory of the user "tftp", and the random file names keep transfers apart. Files are
 * written and read only in that directory, and only up to a size limit.
 */
public class TFTPServer extends AbstractFileServer
{
  public static final String TFTP_USER = "tftp";
  
  /**
   * Size of a full data block; a shorter block, including an empty one, ends a transfer in either
   * direction.
   */
  private static final int BLOCK_SIZE = 512;
  /**
   * Socket timeout of each transfer session in milliseconds; every expiry uses up one of the
   * RETRIES attempts.
   */
  private static final int TIMEOUT = 5000;
  private static final int RETRIES = 5;
  /**
   * Upload limit of 16777216 bytes: an upload of exactly that size is accepted, while one byte
   * more is rejected once the block holding it has been appended.
   */
  private static final int MAX_FILE_SIZE = 16 * 1024 * 1024;
  
  private TFTP listener;
  private Thread thread;
  
  public TFTPServer(ServerAddress serverAddress)
  {
    super(serverAddress);
  }
  
  /**
   * A restart first stops the running listener, and that also calls clear().
   */
  public synchronized void start(int port) throws IOException
  {
    if (listener != null)
    {
      stop();
    }
    
    // The socket is opened before listener is set, so if open throws the server stays stopped and
    // no thread is started.
    final TFTP tftp = new TFTP();
    tftp.open(port);
    listener = tftp;
    
    // The loop gets the local tftp and not the field, so replacing listener later does not affect
    // a loop that is already running.
    thread = new Thread(() -> listen(tftp), "CCM TFTP server");
    thread.setDaemon(true);
    thread.start();
    
    Log.DEVICE.info("CCM TFTP server listening on port " + tftp.getLocalPort());
  }
  
  /**
   * Closing the socket makes the blocked receive in listen throw SocketException, which ends that
   * loop; clear() runs even when nothing was listening.
   */
  public synchronized void stop()
  {
    if (listener != null)
    {
      listener.close();
      listener = null;
      thread = null;
    }
    clear();
  }
  
  public synchronized boolean isStarted()
  {
    return listener != null;
  }
  
  /**
   * The port the server listens on, or 0 if it is stopped.
   */
  public synchronized int getPort()
  {
    return listener != null ? listener.getLocalPort() : 0;
  }
  
  /**
   * Only request packets start transfers; any other packet that reaches the listening port is
   * dropped.
   */
  private void listen(TFTP tftp)
  {
    while (tftp.isOpen())
    {
      try
      {
        final TFTPPacket packet = tftp.receive();
        
        if (packet instanceof TFTPRequestPacket)
        {
          Thread transfer = new Thread(() -> serve((TFTPRequestPacket) packet), "CCM TFTP transfer");
          transfer.setDaemon(true);
          transfer.start();
        }
      }
      catch (InterruptedIOException ex)
      {
        // No request within the timeout
      }
      catch (SocketException ex)
      {
        // Closed by stop()
        return;
      }
      catch (IOException | TFTPPacketException ex)
      {
        Log.DEVICE.debug("Bad TFTP request", ex);
      }
    }
  }
  
  private void serve(TFTPRequestPacket request)
  {
    // Every failure is only logged at debug level, and the session socket is closed in every case.
    TFTP session = new TFTP();
    try
    {
      session.open();
      session.setSoTimeout(TIMEOUT);
      
      if (request instanceof TFTPReadRequestPacket)
      {
        sendFile(session, request);
      }
      else if (request instanceof TFTPWriteRequestPacket)
      {
        receiveFile(session, request);
      }
    }
    catch (Exception ex)
    {
      Log.DEVICE.debug("TFTP transfer of '" + request.getFilename() + "' failed", ex);
    }
    finally
    {
      session.close();
    }
  }
  
  /**
   * Sends the file in blocks numbered from 1, waiting for each acknowledgement before the next.
   * For example, 1300 bytes go as two blocks of 512 and a block 3 of 276. 1024 bytes go as two
   * full blocks and an empty block 3, because only a short block tells the client that the file
   * has ended.
   */
  private void sendFile(TFTP session, TFTPRequestPacket request) throws IOException, TFTPPacketException
  {
    InetAddress address = request.getAddress();
    int port = request.getPort();
    
    ByteArrayFile file = getFile(request.getFilename(), TFTP_USER);
    if (file == null)
    {
      session.send(new TFTPErrorPacket(address, port, TFTPErrorPacket.FILE_NOT_FOUND, "File not found"));
      return;
    }
    
    byte[] data = file.getData();
    int block = 1;
    int offset = 0;
    while (true)
    {
      int length = Math.min(BLOCK_SIZE, data.length - offset);
      TFTPDataPacket packet = new TFTPDataPacket(address, port, block, data, offset, length);
      
      if (!sendAndAwaitAck(session, packet, block))
      {
        return;
      }
      
      offset += length;
      if (length < BLOCK_SIZE)
      {
        return;
      }
      // Block numbers are 16-bit, so the block after 65535 is 0.
      block = (block + 1) & 0xFFFF;
    }
  }
  
  /**
   * Returns true once the client acknowledges this block number, and false on an error packet or
   * after RETRIES sends without that acknowledgement. Acknowledgements of other blocks are skipped
   * without a resend, so a late duplicate does not cause a duplicate block.
   */
  private boolean sendAndAwaitAck(TFTP session, TFTPPacket packet, int block) throws IOException, TFTPPacketException
  {
    for (int attempt = 0; attempt < RETRIES; attempt++)
    {
      session.send(packet);
      try
      {
        while (true)
        {
          TFTPPacket reply = session.receive();
          // A packet from any other address or port gets an unknown-transfer error, and the wait
          // goes on within the same attempt.
          if (!reply.getAddress().equals(packet.getAddress()) || reply.getPort() != packet.getPort())
          {
            session.send(new TFTPErrorPacket(reply.getAddress(), reply.getPort(), TFTPErrorPacket.UNKNOWN_TID, "Unknown transfer"));
            continue;
          }
          if (reply instanceof TFTPAckPacket && ((TFTPAckPacket) reply).getBlockNumber() == block)
          {
            return true;
          }
          if (reply instanceof TFTPErrorPacket)
          {
            return false;
          }
        }
      }
      catch (InterruptedIOException ex)
      {
        // Resend
      }
    }
    return false;
  }
  
  /**
   * The write request is acknowledged with block 0, then each data block with its own number. The
   * file is stored only once the short last block has arrived, so a transfer that is cut short
   * stores nothing.
   */
  private void receiveFile(TFTP session, TFTPRequestPacket request) throws IOException, TFTPPacketException
  {
    InetAddress address = request.getAddress();
    int port = request.getPort();
    String fileName = request.getFilename();
    
    // A name containing a path separator is refused, so an upload can only name a file directly in
    // the user's directory.
    if (fileName.contains("/") || fileName.contains("\\"))
    {
      session.send(new TFTPErrorPacket(address, port, TFTPErrorPacket.ACCESS_VIOLATION, "Access violation"));
      return;
    }
    
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    TFTPPacket ack = new TFTPAckPacket(address, port, 0);
    int expected = 1;
    
    while (true)
    {
      TFTPDataPacket data = null;
      for (int attempt = 0; attempt < RETRIES && data == null; attempt++)
      {
        session.send(ack);
        try
        {
          while (data == null)
          {
            TFTPPacket reply = session.receive();
            if (!reply.getAddress().equals(address) || reply.getPort() != port)
            {
              session.send(new TFTPErrorPacket(reply.getAddress(), reply.getPort(), TFTPErrorPacket.UNKNOWN_TID, "Unknown transfer"));
            }
            else if (reply instanceof TFTPErrorPacket)
            {
              return;
            }
            else if (reply instanceof TFTPDataPacket && ((TFTPDataPacket) reply).getBlockNumber() == expected)
            {
              data = (TFTPDataPacket) reply;
            }
            else if (reply instanceof TFTPDataPacket && ((TFTPDataPacket) reply).getBlockNumber() == ((expected - 1) & 0xFFFF))
            {
              session.send(ack);
            }
          }
        }
        catch (InterruptedIOException ex)
        {
          // Resend the last acknowledgement
        }
      }
      
      // After RETRIES timeouts the transfer ends without sending an error, and the data received
      // so far is discarded.
      if (data == null)
      {
        return;
      }
      
      content.write(data.getData(), data.getDataOffset(), data.getDataLength());
      if (content.size() > MAX_FILE_SIZE)
      {
        session.send(new TFTPErrorPacket(address, port, TFTPErrorPacket.OUT_OF_SPACE, "File too large"));
        return;
      }
      
      ack = new TFTPAckPacket(address, port, expected);
      
      if (data.getDataLength() < BLOCK_SIZE)
      {
        // The file is stored before the final acknowledgement is sent.
        putFile(fileName, TFTP_USER, content.toByteArray());
        session.send(ack);
        return;
      }
      
      expected = (expected + 1) & 0xFFFF;
    }
  }
}
