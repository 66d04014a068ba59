/*
 * Performs one blocking TCP exchange and packs its outcome into a single record of
 * GenericTcpServiceDefinition.VFT_RESULT. The timeout given at construction bounds both the
 * connect and every wait for reply bytes. Connection and I/O failures become an unsuccessful
 * result carrying the error text; only a missing address is thrown. The socket is closed on every
 * path.
 */
package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * One exchange with a TCP port: connects, sends the data (if any) and reads what the host sends
 * back until it closes the connection, stops sending for the timeout or fills the reply buffer.
 */
public class TcpCommunicator
{
  private static final String LOG = "ag.device.ip";
  
  /**
   * Upper bound in bytes on the kept reply, and the size of the read buffer.
   */
  private static final int MAX_REPLY = 4096;
  
  private final String address;
  private final int port;
  private final long timeout;
  
  public TcpCommunicator(String address, int port, long timeout)
  {
    this.address = address;
    this.port = port;
    this.timeout = timeout;
  }
  
  /**
   * A result record of {@link GenericTcpServiceDefinition#VFT_RESULT}: successful when the port
   * accepted the connection (and the data was sent), with the connection time and the reply; when
   * not, the error.
   * 
   * @throws DeviceException
   *           if the address is missing
   */
  public DataTable sendDataAndGetResponseAsDataTable(Data dataToSend) throws DeviceException
  {
    if (address == null || address.length() == 0)
    {
      throw new DeviceException(Lres.get().getString("tcpNoAddress"));
    }
    
    DataTable result = new DataTable(GenericTcpServiceDefinition.VFT_RESULT);
    DataRecord rec = result.addRecord();
    rec.setValue(CommonFieldFormat.VF_RESULT_SUCCESSFUL, false);
    
    // Socket timeouts are ints and 0 means waiting without limit. Values above Integer.MAX_VALUE
    // are therefore capped, and 0 or negative values become 1 ms: a timeout of 0 gives 1, while
    // 5000 stays 5000.
    int millis = timeout > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(timeout, 1);
    
    Socket socket = new Socket();
    try
    {
      // Only the connect is timed: a connect that takes 12 ms stores 12.
      long start = System.currentTimeMillis();
      socket.connect(new InetSocketAddress(address, port), millis);
      rec.setValue(CommonFieldFormat.VF_RESULT_TIME, (int) (System.currentTimeMillis() - start));
      
      // Set after connecting so the reply reads below give up after the same timeout instead of
      // blocking.
      socket.setSoTimeout(millis);
      
      // Null data or an empty array sends nothing, so the check is a plain connect and read.
      byte[] bytes = dataToSend != null ? dataToSend.getData() : null;
      if (bytes != null && bytes.length > 0)
      {
        socket.getOutputStream().write(bytes);
        socket.getOutputStream().flush();
      }
      
      rec.setValue(CommonFieldFormat.VF_SETTINGS_REPLY, readReply(socket.getInputStream()));
      // Reached only when connect, send and read did not throw. A timeout while reading still
      // counts as success, because readReply catches it.
      rec.setValue(CommonFieldFormat.VF_RESULT_SUCCESSFUL, true);
    }
    catch (IOException ex)
    {
      Logger.getLogger(LOG).debug("TCP exchange with " + address + ":" + port + " failed", ex);
      // Some IOExceptions carry no message; toString then gives at least the exception class.
      rec.setValue(CommonFieldFormat.VF_RESULT_ERROR, ex.getMessage() != null ? ex.getMessage() : ex.toString());
    }
    finally
    {
      try
      {
        socket.close();
      }
      catch (IOException ex)
      {
        Logger.getLogger(LOG).debug("Unable to close socket of " + address + ":" + port, ex);
      }
    }
    
    return result;
  }
  
  /**
   * Reads until the end of the stream, a pause as long as the timeout or a full buffer. A host
   * that sends nothing gives an empty reply.
   */
  private String readReply(InputStream in) throws IOException
  {
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    byte[] buffer = new byte[MAX_REPLY];
    try
    {
      int read;
      // Each read asks only for the space left, so the reply never exceeds MAX_REPLY bytes: after
      // 4000 bytes, the next read may return at most 96.
      while (reply.size() < MAX_REPLY && (read = in.read(buffer, 0, MAX_REPLY - reply.size())) != -1)
      {
        reply.write(buffer, 0, read);
      }
    }
    catch (SocketTimeoutException ex)
    {
      // The host sent all it had to send
    }
    // ISO-8859-1 maps every byte to one character, so any binary reply decodes without error. trim
    // drops leading and trailing whitespace and control characters.
    return new String(reply.toByteArray(), StandardCharsets.ISO_8859_1).trim();
  }
}
