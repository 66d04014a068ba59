/*
 * Runs an FTP server on a free local port and drives it with a Commons Net client through one
 * session: a refused and an accepted login, an upload, and a download. Afterwards the test checks
 * on the server side what arrived, and that deleting the user removes its files. The server is
 * stopped in the finally block, so a failed assertion does not leave its port open.
 */
package com.renretec.linkserver.plugin.device.ip.ftpserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.Assert;
import org.junit.Test;

/**
 * A device stores its configuration on the FTP server as a user made for the transfer, and
 * fetches one put there for it; other users and wrong passwords get in nowhere.
 */
public class TestFTPServer
{
  @Test
  public void testTransfersOfUserFiles() throws Exception
  {
    FTPServer server = new FTPServer(() -> "127.0.0.1");
    // Port 0 lets the server pick a free port, which getPort then reports to the client.
    server.start(0);
    try
    {
      String user = server.createRandomUser();
      server.putFile("restore", user, "hostname restored\n".getBytes(StandardCharsets.ISO_8859_1));
      
      FTPClient client = new FTPClient();
      client.connect("127.0.0.1", server.getPort());
      // The refused login comes first on the same connection, so the accepted one after it also
      // shows that a failed attempt does not end the session.
      Assert.assertFalse(client.login(user, "wrong"));
      Assert.assertTrue(client.login(user, server.getUserPassword(user)));
      // Passive mode makes the client open the data connections, and binary type transfers the
      // bytes without line-end conversion, so the stored text compares equal byte for byte.
      client.enterLocalPassiveMode();
      client.setFileType(FTP.BINARY_FILE_TYPE);
      
      Assert.assertTrue(client.storeFile("config", new ByteArrayInputStream("hostname router\n".getBytes(StandardCharsets.ISO_8859_1))));
      ByteArrayOutputStream restored = new ByteArrayOutputStream();
      Assert.assertTrue(client.retrieveFile("restore", restored));
      client.logout();
      client.disconnect();
      
      Assert.assertEquals("hostname router\n", server.getFile("config", user).toString("ISO-8859-1"));
      Assert.assertEquals("hostname restored\n", restored.toString("ISO-8859-1"));
      
      server.deleteUser(user);
      Assert.assertNull(server.getFile("config", user));
    }
    finally
    {
      server.stop();
    }
  }
}
