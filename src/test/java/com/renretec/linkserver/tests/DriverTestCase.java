/*
 * Base class for device driver tests. setUpDriver builds a device context around a new driver
 * plug-in and registers a context manager for it. startSync starts that manager, and can wait for
 * the first synchronization. Every manager made here is stopped in tearDown. Variable definitions
 * read from the driver are kept in a field until the next read.
 */
package com.renretec.linkserver.tests;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerContextManager;
import com.renretec.linkserver.device.DefaultDeviceContext;

/**
 * Base of the device driver tests: a device context named "test" and a number, of user "admin",
 * built around a new instance of the driver plug-in, is the root of a context manager of its own. Its
 * synchronization runs only between startSync and stopSync.
 */
public abstract class DriverTestCase extends ServerTestCase
{
  /**
   * The device from the latest setUpDriver call; getDriver and startSync act on it.
   */
  protected DefaultDeviceContext context;
  
  /**
   * The manager of the latest device set up; startSync and stopSync start and stop it.
   */
  private ServerContextManager contextManager;
  
  /**
   * Every manager made in this test, so that tearDown stops all of them, including ones for
   * devices set up earlier in the same test.
   */
  private final List<ServerContextManager> contextManagers = new ArrayList<ServerContextManager>();
  
  private List<VariableDefinition> variableDefinitions;
  
  /**
   * Static, so the numbering runs on across all tests in the JVM and names never repeat.
   */
  private static int devices;
  
  public DriverTestCase()
  {
    this(SetupType.NORMAL);
  }
  
  public DriverTestCase(SetupType setupType)
  {
    super(setupType);
  }
  
  @Override
  @After
  public void tearDown() throws Exception
  {
    // The managers are stopped before the server teardown runs.
    for (ServerContextManager cm : contextManagers)
    {
      cm.stop();
    }
    contextManagers.clear();
    super.tearDown();
  }
  
  protected DefaultDeviceContext setUpDriver(String pluginId)
  {
    // The plug-in must be a DeviceDriver; any other plug-in fails the cast.
    DeviceDriver driver = (DeviceDriver) Server.getPluginDirector().createNewPlugin(pluginId);
    // A new name each time: the server keeps a device's last synchronization time by its path,
    // and a time left by an earlier test's device would delay this one's first synchronization.
    context = new DefaultDeviceContext<>(driver, Server.getContextManager().get(ContextUtils.userContextPath("admin")), "test" + (++devices));
    // Only registers the manager; the device starts in startSync.
    setUpContextManager(context);
    return context;
  }
  
  /**
   * Makes the device the root of a new context manager, which sets it up. The manager is started
   * by startSync.
   */
  public ServerContextManager setUpContextManager(DefaultDeviceContext device)
  {
    contextManager = new ServerContextManager();
    contextManager.setRoot(device);
    contextManagers.add(contextManager);
    return contextManager;
  }
  
  public DefaultDeviceContext getContext()
  {
    return context;
  }
  
  public DeviceDriver getDriver()
  {
    return context.getDriver();
  }
  
  /**
   * Starts the device, and with it its periodic synchronization. When waiting, returns once the
   * first synchronization is over and fails if the device did not come online in it.
   */
  public void startSync(boolean waitForFirstSync) throws ContextException, DeviceException, InterruptedException
  {
    // Counts the synchronizations already fired before starting, so the wait targets the next one
    // and not an earlier one.
    long done = context.getEventData(DefaultDeviceContext.E_SYNCHRONIZED).getFireCount();
    contextManager.start();
    if (waitForFirstSync)
    {
      waitForSync(context, (int) done + 1);
      if (!context.isOnline())
      {
        // The status variable's syncDetails gives the reason the device is offline.
        throw new DeviceException("Device is offline after synchronization: " + context.getVariable("status", getCaller()).rec().getString("syncDetails"));
      }
    }
  }
  
  public void stopSync() throws DeviceException, DisconnectionException
  {
    contextManager.stop();
  }
  
  public void readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    // Replaces any definitions read earlier; getVariableDefinitions returns null until one of
    // these reads has run.
    variableDefinitions = getDriver().readVariableDefinitions();
  }
  
  public void readVariableDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException
  {
    variableDefinitions = getDriver().readVariableDefinitions(assets);
  }
  
  public List<VariableDefinition> getVariableDefinitions()
  {
    return variableDefinitions;
  }
}
