/*
 * setUp adds the debug context and opens the client port once per JVM. The static thread field
 * keeps later tests from binding the port again, and both helpers are synchronized so concurrent
 * setUps cannot repeat the work. The keystore comes from the javax.net.ssl.keyStore property or
 * the test home. If the file is missing, keytool generates a self-signed RSA key for localhost.
 */
package com.renretec.aggregate.component;

import java.io.File;

import com.renretec.linkserver.Server;
import com.renretec.linkserver.client.ClientsServerThread;
import com.renretec.linkserver.context.DebugContext;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * Base of the tests of client components: the whole server (see ServerTestCase) with its client
 * port open on CLIENT_PORT, so that a test connects to it as a desktop client does, and the
 * "debug" context. The TLS key of the port is made in the test home on first use.
 */
public abstract class ComponentTestCase extends ServerTestCase
{
  /**
   * The server's usual client port; another can be given with -Dlinkserver.test.clientPort when a
   * server already runs on this machine.
   */
  public static final int CLIENT_PORT = Integer.getInteger("linkserver.test.clientPort", 6460);
  
  private static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD";
  
  /**
   * Shared by all subclasses and never reset, so the port stays open for the rest of the run.
   */
  private static ClientsServerThread clientsServerThread;
  
  public ComponentTestCase()
  {
    super(SetupType.NORMAL);
  }
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    addDebugContext();
    startClientPort();
  }
  
  /**
   * Client tests add functions of their own to the "debug" context, which the server has only
   * when debugging.
   */
  private static synchronized void addDebugContext()
  {
    // Checking and adding under the class lock means two tests never add a second debug context.
    if (Server.getContextManager().get("debug") == null)
    {
      Server.getContextManager().getRoot().addChild(new DebugContext());
    }
  }
  
  private static synchronized void startClientPort() throws Exception
  {
    if (clientsServerThread != null)
    {
      return;
    }
    // The javax.net.ssl properties are set so the standard TLS socket factories find this keystore
    // and its password.
    String path = System.getProperty("javax.net.ssl.keyStore");
    File keystore = path != null ? new File(path) : new File(Server.getRuntimeConfig().getHomeDirectory(), ".keystore");
    System.setProperty("javax.net.ssl.keyStore", keystore.getPath());
    System.setProperty("javax.net.ssl.keyStorePassword", KEYSTORE_PASSWORD);
    // An existing keystore is reused as is, so it must open with the same password.
    if (!keystore.exists())
    {
      Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keystore", keystore.getPath(), "-storepass",
          KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD, "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost").inheritIO().start();
      // waitFor blocks until keytool exits; inheritIO puts its output in the test log, and a
      // nonzero exit code aborts setup.
      if (keytool.waitFor() != 0)
      {
        throw new IllegalStateException("keytool failed to make " + keystore);
      }
    }
    clientsServerThread = new ClientsServerThread(CLIENT_PORT);
    // bind is called before start, and the thread is stored only after both succeed.
    clientsServerThread.bind();
    clientsServerThread.start();
  }
}
