/*
 * Starts the TFTP server on a free port and uses a Commons Net TFTP client over the loopback
 * address to send one file and receive another. The test then compares the bytes with what the
 * server holds and checks that reading an unknown name fails with an IOException. Client and
 * server are closed in finally, whatever the result.
 */
package com.renretec.linkserver.plugin.device.ip.tftp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.junit.Assert;
import org.junit.Test;

/**
 * A device writes its configuration to the TFTP server and reads one put there for it, in files
 * of several blocks; a file that is not there is refused.
 */
public class TestTFTPServer
{
  @Test
  public void testTransfers() throws Exception
  {
    TFTPServer server = new TFTPServer(() -> "127.0.0.1");
    server.start(0);
    TFTPClient client = new TFTPClient();
    try
    {
      // The fixed seed makes the bytes the same on every run, and 1300 bytes split into TFTP's
      // 512-byte blocks as 512, 512 and 276, so the download ends on a partial block.
      byte[] config = new byte[1300];
      new Random(1).nextBytes(config);
      // TFTP carries no login, and the upload is later looked up under TFTP_USER, the name this
      // user was added with.
      String user = server.addUser(TFTPServer.TFTP_USER, "p");
      server.putFile("restoreFile", user, config);
      
      client.setDefaultTimeout(5000);
      client.open();
      InetAddress localhost = InetAddress.getByName("127.0.0.1");
      
      // Exactly 1024 bytes are two full blocks, so the upload can only end with an empty third
      // data packet, the other end case of the block count.
      client.sendFile("backupFile", TFTP.BINARY_MODE, new ByteArrayInputStream(Arrays.copyOf(config, 1024)), localhost, server.getPort());
      ByteArrayOutputStream restored = new ByteArrayOutputStream();
      client.receiveFile("restoreFile", TFTP.BINARY_MODE, restored, localhost, server.getPort());
      
      Assert.assertArrayEquals(Arrays.copyOf(config, 1024), server.getFile("backupFile", TFTPServer.TFTP_USER).getData());
      Assert.assertArrayEquals(config, restored.toByteArray());
      
      try
      {
        client.receiveFile("missing", TFTP.BINARY_MODE, new ByteArrayOutputStream(), localhost, server.getPort());
        Assert.fail("A missing file was sent");
      }
      catch (IOException ex)
      {
        // Refused with an error packet
      }
    }
    finally
    {
      client.close();
      server.stop();
    }
  }
}
