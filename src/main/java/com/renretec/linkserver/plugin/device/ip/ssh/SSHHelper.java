/*
 * Pushes one file to a remote host by running the scp sink command on an SSH session. It speaks
 * the SCP copy protocol over the session's stdin and stdout, and each step waits for a single
 * status byte before going on.
 */
package com.renretec.linkserver.plugin.device.ip.ssh;

import ch.ethz.ssh2.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Client side of SCP transfers over an SSH session.
 */
public class SSHHelper
{
  /**
   * Sends the content of the stream as the remote file through "scp -t" on the session, with the
   * given octal mode (for example "0644"). The session is used up by the transfer.
   */
  public static void sendFileViaScp(Session sess, InputStream content, String remoteFileName, String mode) throws IOException
  {
    // The whole content is read into memory first because the SCP header must state the byte count
    // before the data.
    byte[] data = readAll(content);
    
    // The header carries only the last path segment: "/cfg/router.txt" gives "router.txt", while
    // scp -t gets the full path.
    String name = remoteFileName;
    int slash = name.lastIndexOf('/');
    if (slash >= 0)
    {
      name = name.substring(slash + 1);
    }
    
    sess.execCommand("scp -t " + remoteFileName);
    
    OutputStream out = sess.getStdin();
    InputStream in = sess.getStdout();
    
    readAck(in);
    
    // For 120 bytes and mode "0644" this sends "C0644 120 router.txt" followed by a newline.
    String header = "C" + mode + " " + data.length + " " + name + "\n";
    out.write(header.getBytes(StandardCharsets.UTF_8));
    out.flush();
    readAck(in);
    
    out.write(data);
    // A zero byte after the data ends the file, and the remote acknowledges it with another status
    // byte.
    out.write(0);
    out.flush();
    readAck(in);
    
    out.close();
    sess.close();
  }
  
  private static void readAck(InputStream in) throws IOException
  {
    int c = in.read();
    
    // A zero byte means success. Any other byte is an error status followed by a message line,
    // which becomes the exception text.
    if (c == 0)
    {
      return;
    }
    
    if (c == -1)
    {
      throw new IOException("Remote SCP ended the transfer");
    }
    
    StringBuilder message = new StringBuilder();
    int ch;
    while ((ch = in.read()) != -1 && ch != '\n')
    {
      message.append((char) ch);
    }
    throw new IOException("Remote SCP error: " + message);
  }
  
  private static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    int n;
    while ((n = in.read(chunk)) != -1)
    {
      buf.write(chunk, 0, n);
    }
    return buf.toByteArray();
  }
}
