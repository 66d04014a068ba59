/*
 * Starts the real server in stages, at most once per JVM, and keeps track of the highest stage
 * reached in a static field. Each test's setUp asks for its setup type, and only the stages not
 * yet run are started. A shared Fixture lists plug-ins that must exist before the context tree
 * loads. Helpers give the server, its caller and contexts by path, create and delete virtual
 * devices, and wait for a device's synchronizations.
 */
package com.renretec.linkserver.tests;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;

/**
 * Base of the server tests. It starts the server's real parts in testing mode, once a JVM, on a
 * temporary home directory made from the home template ("home" in the project's folder). Each
 * setup type includes the ones before it: LOGGING starts logging, MINIMAL the database, NORMAL
 * the whole server but its network and GUI parts.
 */
public abstract class ServerTestCase extends TestCase
{
  /**
   * The declaration order matters: start compares stages with compareTo.
   */
  public enum SetupType
  {
    LOGGING, MINIMAL, NORMAL
  }
  
  /**
   * What the tests ask of the server before it starts.
   */
  public static class Fixture
  {
    /**
     * A duplicate id is kept once, and ids are checked in the order they were added.
     */
    private final Set<String> pluginsToLoad = new LinkedHashSet<String>();
    
    public void addPluginToLoad(String id)
    {
      pluginsToLoad.add(id);
    }
  }
  
  private static final String HOME_TEMPLATE = "home";
  
  private static final String VIRTUAL_DEVICE_DRIVER = "com.renretec.linkserver.plugin.device.virtual";
  
  /**
   * Sixty seconds, the longest waitForSync polls.
   */
  private static final long SYNC_TIMEOUT = 60000;
  
  /**
   * Static and shared by every test class. It only has an effect if it is filled before the first
   * NORMAL start, because later starts skip that stage.
   */
  private static final Fixture FIXTURE = new Fixture();
  
  /**
   * The highest stage started in this JVM; it is null until the first setUp and never goes down.
   */
  private static SetupType started;
  
  private final SetupType setupType;
  
  public ServerTestCase(SetupType setupType)
  {
    this.setupType = setupType;
  }
  
  public Fixture getFixture()
  {
    return FIXTURE;
  }
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    // Each test asks for its stage, but the server is not restarted between tests.
    start(setupType);
  }
  
  /**
   * Synchronized, so concurrent setUps cannot run a stage twice.
   */
  private static synchronized void start(SetupType type) throws Exception
  {
    Server server = Server.getInstance();
    
    if (started == null)
    {
      // Tests change the copy, never the template.
      File home = Files.createTempDirectory("linkserver-test").toFile();
      FileUtils.copyDirectory(new File(HOME_TEMPLATE), home);
      Server.setTesting(true);
      // Debugging mode gives the tree the "debug" context that tests use to call and fire things.
      Server.setDebugging(true);
      Server.getRuntimeConfig().setHomeDirectory(home.getAbsolutePath());
      server.initialConfiguration();
      Server.startLogging();
      started = SetupType.LOGGING;
    }
    
    // For example, when the first test is LOGGING and a later one is NORMAL, the later one runs
    // this block and then the next one.
    if (type.compareTo(SetupType.MINIMAL) >= 0 && started.compareTo(SetupType.MINIMAL) < 0)
    {
      server.setConfig(Server.getConfig());
      server.startDatabase();
      started = SetupType.MINIMAL;
    }
    
    if (type == SetupType.NORMAL && started != SetupType.NORMAL)
    {
      Server.startSecurityDirector();
      server.startSdfManager();
      server.startPluginDirector();
      // Only checks that the plug-ins exist. It must come after the plug-in director starts and
      // before the context tree that uses them is loaded.
      for (String id : FIXTURE.pluginsToLoad)
      {
        assertNotNull("Plug-in not found: " + id, Server.getPluginDirector().getExistingPlugin(id));
      }
      // The tree is loaded and context plug-ins installed before the context manager starts; the
      // plug-ins are launched after it.
      server.loadContextTree();
      server.installContextPlugins();
      server.startContextManager();
      server.launchContextPlugins();
      started = SetupType.NORMAL;
    }
  }
  
  public Server getServer()
  {
    return Server.getInstance();
  }
  
  public CallerController getCaller()
  {
    return Server.getCallerController();
  }
  
  public ServerContext getServerContext(String path)
  {
    // Resolves the path for the server's caller; the web test relies on a missing path giving
    // null.
    return Server.getContextManager().get(path, getCaller());
  }
  
  public DefaultDeviceContext createVirtualDevice(String name) throws Exception
  {
    return createVirtualDevice("admin", name);
  }
  
  public DefaultDeviceContext createVirtualDevice(String user, String name) throws Exception
  {
    // The name is used twice, presumably as name and description; the device uses the virtual
    // device driver.
    return Server.getDeviceManager().create(user, name, name, VIRTUAL_DEVICE_DRIVER);
  }
  
  public void deleteVirtualDevice(DefaultDeviceContext device) throws Exception
  {
    // Removes the device from its parent context by name.
    device.getParent().removeChild(device.getName());
  }
  
  /**
   * Waits until the device has completed the given number of synchronizations (counted by its
   * "synchronized" events).
   */
  public static void waitForSync(DefaultDeviceContext device, long count) throws ContextException, InterruptedException
  {
    // Polls every 100 ms. After SYNC_TIMEOUT it gives up with a ContextException rather than
    // blocking the test forever.
    long deadline = System.currentTimeMillis() + SYNC_TIMEOUT;
    while (device.getEventData(DefaultDeviceContext.E_SYNCHRONIZED).getFireCount() < count)
    {
      if (System.currentTimeMillis() > deadline)
      {
        throw new ContextException("Device " + device.getPath() + " did not synchronize " + count + " times");
      }
      Thread.sleep(100);
    }
  }
}
