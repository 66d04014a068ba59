/*
 * Bootstraps and runs the server process: main hands control to execute, which calls launch to run
 * a fixed chain of startup steps (logging, config, security, database, cluster, plugins, context
 * tree, contexts, resources, network listeners, web server), then polls the restart and stop flags
 * until one is set. Shutdown then stops the subsystems in roughly reverse order, and the process
 * exits with status 0 for a stop or 1 for a restart. Managers, thread pools and configuration live
 * in static fields that other code reads through the static getters. Many steps rely on earlier
 * ones, so launch's order must be kept.
 */
package com.renretec.linkserver;

import com.beust.jcommander.JCommander;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Constants;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.communication.AsyncCommandProcessor;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.encoding.FormatCache;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.security.PermissionChecker;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.AggreGateVersionChecker;
import com.renretec.aggregate.common.util.ClassPathHelper;
import com.renretec.aggregate.common.util.CommandLineHelper;
import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.aggregate.common.util.NamedThreadFactory;
import com.renretec.aggregate.common.util.SplashScreen;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.resource.Resource;
import com.renretec.linkserver.client.ClientsServerThread;
import com.renretec.linkserver.cluster.ClusterController;
import com.renretec.linkserver.cluster.ClusterFailoverController;
import com.renretec.linkserver.cluster.ClusterMasterController;
import com.renretec.linkserver.config.ConfigManager;
import com.renretec.linkserver.config.ServerConfig;
import com.renretec.linkserver.config.ServerRuntimeConfig;
import com.renretec.linkserver.context.MaskRepository;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ResourceBuilder;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerContextManager;
import com.renretec.linkserver.dao.DaoFactory;
import com.renretec.linkserver.device.DeviceManager;
import com.renretec.linkserver.event.AggreGateEventAppender;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.event.LogEventsManager;
import com.renretec.linkserver.gui.TrayMenu;
import com.renretec.linkserver.mail.MailManager;
import com.renretec.linkserver.netadmin.NetAdminServerThread;
import com.renretec.linkserver.plugin.ServerPluginDirector;
import com.renretec.linkserver.sdf.SdfManager;
import com.renretec.linkserver.security.SecurityDirector;
import com.renretec.linkserver.spc.StatisticsManager;
import com.renretec.linkserver.util.ConsoleCommandProcessor;
import com.renretec.linkserver.util.DiscoveryManager;
import com.renretec.linkserver.util.NetAdminReferenceResolver;
import com.renretec.linkserver.util.PropertiesHelper;
import com.renretec.linkserver.util.RedirectingAppender;
import com.renretec.linkserver.util.ResourceHelper;
import com.renretec.linkserver.util.ServerCommandLineParameters;
import com.renretec.linkserver.util.ServerUtils;
import com.renretec.linkserver.util.ThreadPoolDescriptor;
import com.renretec.linkserver.util.ThreadPoolManager;
import com.renretec.linkserver.web.EmbeddedTomcat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import net.sf.hajdbc.DatabaseCluster;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Server {

  public static final String DEFAULT_CONFIG_FILENAME="server.xml";
  public static final String DEFAULT_LOG_FILENAME="server.log";
  private static final String UPGRADE_SCRIPT_FILENAME="upgrade.txt";

  private static final String RESOURCE_CREATION_MODE = "resource_creation_mode";

  public static final int RESOURCE_CREATION_MODE_FULL = 0;
  public static final int RESOURCE_CREATION_MODE_OPTIMAL = 1;
  public static final int RESOURCE_CREATION_MODE_MINIMAL = 2;

  /**
   * A maximum heap above this byte count makes createResources treat the JVM as a server machine.
   */
  private static final long SERVER_MACHINE_XMX_THRESHOLD = 3900000000l;

  /**
   * Milliseconds execute waits on the instance monitor between checks of the restart and stop
   * flags.
   */
  private static final int FLAG_CHECK_PERIOD = 100;

  private static boolean debugging = false;
  private static boolean testing = false;

  /**
   * True only while launch runs inside execute, including when launch throws.
   */
  private static boolean startingFlag;
  /**
   * Set at the end of shutdown so that a second call, from the shutdown hook or from execute,
   * returns at once.
   */
  private static boolean shutdownComplete;
  private static boolean restartFlag;
  private static boolean stopFlag;

  /**
   * Besides being the running server, this object is the monitor that execute waits on and that
   * restart and stop notify.
   */
  private static final Server instance = new Server();

  private static ScheduledThreadPoolExecutor syncTimersPool = new ScheduledThreadPoolExecutor(10, new NamedThreadFactory("SyncTimer", 4));
  /**
   * A SynchronousQueue holds no tasks, so each submission either gets a thread (up to 500) or,
   * under CallerRunsPolicy, runs on the submitting thread.
   */
  private static ThreadPoolExecutor syncThreadsPool = new ThreadPoolExecutor(10, 500, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new NamedThreadFactory("Synchronizer", 3), new ThreadPoolExecutor.CallerRunsPolicy());
  /**
   * Starts with no maximum; loadConfig caps it from the configuration. Saturation again falls back
   * to running on the caller's thread.
   */
  private static ThreadPoolExecutor clientThreadsPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new NamedThreadFactory("ClientCommandProcessor"), new ThreadPoolExecutor.CallerRunsPolicy());

  private static ServerRuntimeConfig runtimeConfig = new ServerRuntimeConfig();
  private static ServerConfig config = new ServerConfig();

  private static PermissionChecker permissionChecker = new ServerPermissionChecker();
  private static SecurityDirector securityDirector = new SecurityDirector();

  private static ServerContextManager contextManager;
  private static DeviceManager deviceManager = new DeviceManager();
  private static ServerPluginDirector pluginDirector;
  private static SdfManager sdfManager;
  private static DaoFactory daoFactory;
  private static ClusterController clusterController;
  private static LogEventsManager logEventsManager;
  private static EmbeddedTomcat embeddedTomcat = new EmbeddedTomcat();
  private static MailManager mailManager;

  private static DiscoveryManager discoveryManager = new DiscoveryManager();
  private static StatisticsManager statisticsManager = new StatisticsManager();
  private static MaskRepository maskRepository = new MaskRepository();
  private static ThreadPoolManager threadPoolManager = new ThreadPoolManager();

  private static FormatCache formatCache = new FormatCache();

  /**
   * Set when the class loads, so the startup time logged at the end of launch covers the whole
   * launch sequence.
   */
  private static Date startTime = new Date();

  private ClientsServerThread clientsServerThread;
  private NetAdminServerThread netAdminServerThread;

  private static TrayMenu trayMenu;
  private static SplashScreen splashScreen;

  /**
   * Holds the original stream once redirection is installed; a non-null value stops
   * startStandardStreamsRedirection from wrapping a second time.
   */
  private PrintStream defaultSystemOut;
  private PrintStream defaultSystemErr;

  /**
   * Strips the dots from the version string, so "5.01.00" becomes "50100" and yields 50100.
   */
  public static int getVersionAsNumber() {
    String ver = "5.01.00".replaceAll("\\.", "");
    return Integer.valueOf(ver);
  }

  /**
   * Runs before anything else in launch: names the current thread and lets idle core threads of
   * the two elastic pools end after their 60-second keep-alive. The four pools are then registered
   * under localized names so the thread pool manager can report on them.
   */
  public void initialConfiguration() {
    Thread.currentThread().setName("Master");

    ComponentHelper.initialStartup();

    syncThreadsPool.allowCoreThreadTimeOut(true);
    clientThreadsPool.allowCoreThreadTimeOut(true);

    threadPoolManager.registerPool(new ThreadPoolDescriptor(Lsres.get().getString("srvPoolSyncTimers")), syncTimersPool);
    threadPoolManager.registerPool(new ThreadPoolDescriptor(Lsres.get().getString("srvPoolSyncThreads")), syncThreadsPool);
    threadPoolManager.registerPool(new ThreadPoolDescriptor(Lsres.get().getString("srvPoolClientCommandProcessors")), clientThreadsPool);
    threadPoolManager.registerPool(new ThreadPoolDescriptor(Lsres.get().getString("srvPoolCommandSenders")), AsyncCommandProcessor.getSendersPool());
  }

  /**
   * A parse error and an explicit usage request both end in the catch block, which prints the
   * localized usage text and returns false; launch then exits with status 0. On success the parsed
   * switches are copied into the runtime config.
   */
  private boolean parseCommandLine(String[] argv) {
    ServerCommandLineParameters sp = new ServerCommandLineParameters();
    JCommander jc = new JCommander(sp, Lsres.get());
    jc.setProgramName(Cres.get().getString("clpExecutableName"));
    try {
      jc.parse(argv);
      if (sp.isShowUsage()) {
        throw new Exception("Print out usage");
      }
    } catch (Exception e) {
      StringBuilder out = new StringBuilder();
      jc.usage(out);
      System.out.println(CommandLineHelper.jCommanderUsageI18N(out.toString()));
      return false;
    }
    debugging = sp.isDebug();
    runtimeConfig.setServiceMode(sp.isServiceMode());
    runtimeConfig.setSafeMode(sp.isSafeMode());
    runtimeConfig.setCommandLineCreateDatabase(sp.isCreateDatabase());
    runtimeConfig.setCommandLineStartupScriptFilename(sp.getScript());
    runtimeConfig.setCommandLineConfigFilename(sp.getConfig());
    runtimeConfig.setCommandLineDatabaseSchemaUpdateFilename(sp.getSqlScript());
    runtimeConfig.setCommandLineUpdateDatabase(sp.isUpdateDatabase());    
    // The update-database switch also turns on upgrade mode, which loadContextTree uses to decide
    // whether to run the upgrade script.
    runtimeConfig.setUpgradeMode(sp.isUpdateDatabase());
    if (sp.getHomeDirectory() != null) {
      runtimeConfig.setHomeDirectory(sp.getHomeDirectory());
    }
    if (sp.getUserPassword() != null) {
      // The first element of the user/password pair becomes the key and the second the value in
      // the pending password changes.
      runtimeConfig.getCommandLinePasswordChangesList().put(sp.getUserPassword().get(0), sp.getUserPassword().get(1));
    }
    return true;
  }
  
  /**
   * Logging is not available when Log.start fails, so the error goes to the console before it is
   * rethrown. After that, events logged under "ag" also reach the event appender, and the cluster
   * library's own appenders are replaced by one that forwards to the CLUSTER log.
   */
  public static void startLogging() throws AggreGateException {
    try {
      Log.start(runtimeConfig.getHomeDirectory());
    } catch(Throwable ex) {
      String err = Lsres.get().getString("mErrConfiguringLoggingFacility") + ex.toString();
      System.out.println(err);
      ex.printStackTrace();
      throw new AggreGateException(err, ex);
    }
    
    LogManager.getLogger("ag").addAppender(new AggreGateEventAppender());
    
    Logger clusterLogger = LogManager.getLogger(DatabaseCluster.class.getPackage().getName());
    
    clusterLogger.removeAllAppenders();
    
    clusterLogger.addAppender(new RedirectingAppender(Log.CLUSTER));    
  }
  
  /**
   * Only the four overridden print and println overloads are sent to the log, stdout at debug and
   * stderr at info. Other write methods fall through to the wrapped original stream. Failures are
   * logged and do not stop startup.
   */
  public void startStandardStreamsRedirection() {
    try {
      Log.CORE.info("Redirecting stdout and stderr to default logging facility");
      if (defaultSystemOut == null) {
        defaultSystemOut = System.out;
        PrintStream ps = new PrintStream(System.out) {
          @Override
          public void println(String s) {
            Log.STDOUT.debug("STDOUT: " + s);
          }

          @Override
          public void print(Object o) {
            Log.STDOUT.debug("STDOUT: " + o);
          }

          @Override
          public void print(String s) {
            Log.STDOUT.debug("STDOUT: " + s);
          }

          @Override
          public void println(Object o) {
            Log.STDOUT.debug("STDOUT: " + o);
          }
        };
        System.setOut(ps);
      }
      if (defaultSystemErr == null) {
        defaultSystemErr = System.err;
        PrintStream ps = new PrintStream(System.err) {
          @Override
          public void println(String s) {
            Log.STDERR.info("STDERR: " + s);
          }

          @Override
          public void print(Object o) {
            Log.STDERR.info("STDERR: " + o);
          }

          @Override
          public void print(String s) {
            Log.STDERR.info("STDERR: " + s);
          }

          @Override
          public void println(Object o) {
            Log.STDERR.info("STDERR: " + o);
          }
        };
        System.setErr(ps);
      }
    } catch (Exception ex1) {
      Log.CORE.error("Error configuring stdout/stderr redirection: ", ex1);
    }
  }

  /**
   * Replaces the static config and refreshes the runtime config derived from it.
   */
  public void setConfig(ServerConfig config) throws AggreGateException {
    Server.config = config;
    runtimeConfig.update(config);
  }
    
  /**
   * A config file named on the command line must load, or startup fails. When the default file in
   * the home directory is missing, this is only logged and the ServerConfig created at class load
   * is kept. In both outcomes the pool sizes, runtime config and SSL key store properties are then
   * taken from whatever config is current.
   */
  protected void loadConfig() throws AggreGateException {
    boolean defaultConfig = false;
    
    String filename;
    
    if (runtimeConfig.getCommandLineConfigFilename() != null) {
      filename = runtimeConfig.getCommandLineConfigFilename();
    } else {
      defaultConfig = true;
      filename = runtimeConfig.getHomeDirectory() + DEFAULT_CONFIG_FILENAME;
    }
    
    try {
      config = ConfigManager.load(filename);
    } catch (FileNotFoundException ex) {
      if (!defaultConfig) {
        throw new AggreGateException(MessageFormat.format(Lsres.get().getString("confErrLoadingConfig"), filename) + ": " + ex.getMessage(), ex);
      } else {
        Log.CORE.info("Config file '" + filename + "' not found");
      }
    } catch (Exception ex) {
      throw new AggreGateException(MessageFormat.format(Lsres.get().getString("confErrLoadingConfig"), filename), ex);
    }

    syncThreadsPool.setCorePoolSize(config.getExtCoreSyncThreads());
    syncThreadsPool.setMaximumPoolSize(config.getExtMaxSyncThreads());
    syncTimersPool.setCorePoolSize(config.getExtSyncTimers());
    
    clientThreadsPool.setMaximumPoolSize(config.getExtMaxClientCommandThreads());

    runtimeConfig.update(config);    
    
    // Points the JVM's SSL key store at the ".keystore" file in the home directory.
    System.setProperty("javax.net.ssl.keyStore", runtimeConfig.getHomeDirectory() + ".keystore");
    System.setProperty("javax.net.ssl.keyStorePassword", "KEYSTORE_PASSWORD");
  }
  
  private void saveEventStoragesAndConfig() throws AggreGateException {
    ServerUtils.saveEventStorages();
    ServerUtils.saveConfig();
  }

  /**
   * Any failure while building the splash screen turns off GUI mode, so later GUI steps (tray
   * menu, error popups) are skipped.
   */
  private void showSplashScreen() {
    if (runtimeConfig.isGuiMode()) {
      try {
        splashScreen = new SplashScreen(ResourceManager.getImageIcon("splash_screen_logo"), Cres.get().getString("productServer") + " v" + "5.01.00");
        splashScreen.run();
        setStartupStatus(Lsres.get().getString("srvStStartingServer"));
      } catch (Throwable th) {
        Log.CORE.warn("Error creating splash screen: ", th);
        Log.CORE.info("Disabling gui mode");
        runtimeConfig.setGuiMode(false);
      }
    }
  }

  private void hideSplashScreen() {
    if (splashScreen != null) {
      splashScreen.setVisible(false);
      splashScreen = null;
    }
  }

  /**
   * Does nothing when no splash screen is shown, which lets startup steps report status in
   * headless mode.
   */
  public static void setStartupStatus(String status) {
    if (splashScreen != null) {
      splashScreen.setStatus(status);
    }
  }

  public static void setStartupSubStatus(String subStatus) {
    if (splashScreen != null) {
      splashScreen.setSubStatus(subStatus);
    }
  }

  private static void initDatabase(ServerRuntimeConfig rc, ServerConfig c) throws AggreGateException {
    daoFactory = new DaoFactory(rc, c);
  }

  public void startDatabase() throws AggreGateException {
    initDatabase(runtimeConfig, config);
    
    daoFactory.start();
  }

  /**
   * With the cluster role set to none, no controller is created and this method does nothing else.
   * A controller that fails to connect aborts startup with an exception; otherwise it is started
   * as a thread.
   */
  private void startCluster() throws AggreGateException {
    if (config.getClusterRole() != ServerConfig.CLUSTER_ROLE_NONE) {
      Log.CLUSTER.info(Lsres.get().getString("srvStStartingCluster"));
      setStartupStatus(Lsres.get().getString("srvStStartingCluster"));
    }
    
    switch (config.getClusterRole()) {
      case ServerConfig.CLUSTER_ROLE_MASTER:
        clusterController = new ClusterMasterController();
        break;
      case ServerConfig.CLUSTER_ROLE_FAILOVER:
        clusterController = new ClusterFailoverController(new ServerRestarter());
        break;
      default:
        break;
    }
    
    if (clusterController != null) {
      if (!clusterController.connect()) {
        Log.CLUSTER.error("Server startup interrupted while connecting to the cluster");
        throw new AggreGateException(Cres.get().getString("interrupted"));
      }
      clusterController.start();
    }
  }
  
  /**
   * Interrupts the controller thread and waits at most 3000 ms for it to finish. An interrupt
   * during that wait is restored on the current thread rather than dropped.
   */
  protected void stopCluster() throws AggreGateException {
    if (clusterController != null) {
      Log.CLUSTER.info("Disconnecting from failover cluster");
      
      clusterController.interrupt();
      
      try {
        clusterController.join(3000);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Relies on startDatabase having created daoFactory.
   */
  protected void stopDatabase() throws AggreGateException {
    daoFactory.shutdown();
  }
  
  /**
   * Errors are logged rather than thrown, so a failing web server does not abort startup. A
   * missing directory is logged, and Tomcat is started anyway.
   */
  public void startWebServer() throws AggreGateException {
    String webDir = runtimeConfig.getHomeDirectory() + "admin/";
    
    try {
      new File(webDir).mkdirs();
    } catch (Exception ex) {
      Log.WEB.error("Can't create web server directory " + webDir + ": " + ex.getMessage(), ex);
    }
    
    try {
      if (!new File(webDir).exists()) {
        Log.WEB.error("Web server directory '" + webDir + "' was not created");
      }
      embeddedTomcat.start(webDir);
    } catch(Exception ex) {
      Log.WEB.error(Lsres.get().getString("webErrStartingWebServer") + ex.getMessage(), ex);
    }
  }
  
  /**
   * An AggreGateException is passed on unchanged; any other throwable is wrapped in one.
   */
  protected void stopWebServer() throws AggreGateException {
    try {
      if (embeddedTomcat != null) {
        embeddedTomcat.stop();
      }
    } catch (AggreGateException ex) {
      throw ex;
    } catch (Throwable th) {
      throw new AggreGateException(Lsres.get().getString("webErrStoppingWebServer") + th.getMessage(), th);
    }
  }

  /**
   * The NetAdmin listener runs only if startNetAdmin created it. The client listener is bound
   * before its thread starts, and an IOException from these steps is rethrown as an
   * AggreGateException.
   */
  public void startSocketControllers() throws AggreGateException {
    try {
      if (netAdminServerThread != null) {
        netAdminServerThread.start();
      }
      clientsServerThread = new ClientsServerThread(getConfig().getClientPort());
      clientsServerThread.bind();
      clientsServerThread.start();
    } catch (IOException ex) {
      throw new AggreGateException (Lsres.get().getString("mErrStartingNetworkServices") + ex.getMessage(), ex);
    }
  }

  protected void startTrayMenu() {
    try {
      Log.GUI.debug("Starting tray menu");
      if (runtimeConfig.isGuiMode()) {
        trayMenu = new TrayMenu();
        trayMenu.start();
      }
    } catch(Exception ex) {
      Log.GUI.error("Can't start tray menu: " + ex.getMessage(), ex);
    }
  }

  /**
   * Skipped in testing or debugging mode. Resources are built only when none of the builders'
   * resources exist yet for "admin", so any existing one blocks the whole pass. Errors are logged
   * as fatal and do not stop startup.
   */
  public void createResources() throws AggreGateException {
    try {
      if (isTesting() || isDebugging()) {
        return; 
      }
      
      String username = "admin";

      RepositoryManager repositoryManager = RepositoryManager.get();
      
      int count = 0;

      for (ResourceBuilder builder : RepositoryManager.get().getBuilders()) {
        if (repositoryManager.exists(builder, username)) {
          count++;
        }
      }

      Preferences prefs = Preferences.systemNodeForPackage(Constants.class);
      // The mode comes from system preferences and defaults to OPTIMAL when unset.
      int mode = Integer.valueOf(prefs.get(RESOURCE_CREATION_MODE, String.valueOf(RESOURCE_CREATION_MODE_OPTIMAL)));

      boolean serverMachine = (Runtime.getRuntime().maxMemory() > SERVER_MACHINE_XMX_THRESHOLD);

      if (count == 0) {
        Log.CONTEXT.info(Lsres.get().getString("srvStCreatingResources") + " (Mode: " + mode + ", " + (serverMachine ? "" : "non-") + "server machine)");
        setStartupStatus(Lsres.get().getString("srvStCreatingResources"));

        for (ResourceBuilder builder : RepositoryManager.get().getBuilders()) {
          // Example: in OPTIMAL mode with a 2 GB maximum heap, serverMachine is false, so only
          // auto-create builders run. On a larger heap OPTIMAL builds everything, like FULL.
          // MINIMAL always builds only auto-create builders.
          if ((mode == RESOURCE_CREATION_MODE_MINIMAL && !builder.isAutoCreate()) || (mode == RESOURCE_CREATION_MODE_OPTIMAL && !serverMachine && !builder.isAutoCreate()) || repositoryManager.exists(builder, username)) {
            continue;
          }
          setStartupSubStatus(builder.getDescription());
          repositoryManager.build(builder, "admin");
        }
      }
    } catch (Exception ex) {
      Log.RESOURCE.fatal("Error creating server resources, create the resources manually using Create Resources action", ex);
    }
  }

  /**
   * Each step needs the ones before it. Logging must exist before anything logs, and the config
   * must be loaded before the database, cluster and plugins read it. The context tree must be
   * loaded before the mail manager reads its "config" context. Contexts and plugins must be
   * running before resources are built and network listeners accept clients.
   */
  public void launch(String[] argv) throws AggreGateException {
    initialConfiguration();

    // When the restart flag is already set, the command line is not parsed again and the runtime
    // settings already held are kept.
    if (!isRestarting() && !parseCommandLine(argv)) {
      System.exit(0);
    }

    startLogging();
    ServerUtils.configureJInterop();
    startStandardStreamsRedirection();
    startResourcesManager();

    Log.CORE.info("Starting " + Cres.get().getString("productServer") + " v" + "5.01.00");
    Log.CORE.info("Home directory: " + getRuntimeConfig().getHomeDirectory());
    Log.CORE.debug("User home directory: " + System.getProperty("user.home"));
    Log.CORE.debug("JVM directory: " + System.getProperty("java.home"));

    loadDependencies();

    loadConfig();
    installSystemLookAndFeel();

    checkVersion();
    showSplashScreen();
    
    try {
      startSecurityDirector();
    } catch (SecurityException ex) {
      throw new SecurityException(ex.getMessage());
    }
    startNetAdmin();
    startDatabase();
    startCluster();
    startSdfManager();
    startPluginDirector();
    loadContextTree();
    installContextPlugins();
    startMailManager();

    startLogEventsManager();
    startContextManager();
    launchContextPlugins();

    createResources();
    startSocketControllers();
    startWebServer();

    startTrayMenu();

    // Only one shutdown hook is registered, and none when restarting.
    if (!isRestarting()) {
      addShutdownHook();
    }

    // Clears the first-launch and upgrade flags before the config is saved, so the upgrade script
    // is not picked up again on the next start.
    runtimeConfig.setFirstLaunch(false);
    runtimeConfig.setUpgradeMode(false);
    saveEventStoragesAndConfig();

    fireServerStartupEvents();

    hideSplashScreen();

    Log.CORE.info("Server successfully started in " + (System.currentTimeMillis() - startTime.getTime()) + " ms");
  }

  private void installSystemLookAndFeel() {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception ex) {
      Log.CORE.error("Error installing system look and feel", ex);
    }
  }

  /**
   * Skipped when restarting or running as a service.
   */
  private void checkVersion() {
    if (isRestarting() || runtimeConfig.isServiceMode()) {
      return;
    }
    AggreGateVersionChecker.check("server", runtimeConfig.isGuiMode(), null, getRuntimeConfig().isFirstLaunch());
  }

  /**
   * Adds the home directory's "lib/" folder to the native library path and loads the jars found
   * there; failures are only logged.
   */
  public static void loadDependencies() {
    try {
      ClassPathHelper.addToLibraryPath(getRuntimeConfig().getHomeDirectory() + "lib/");
      ClassPathHelper.loadJars(new File(getRuntimeConfig().getHomeDirectory() + "lib/"));
    } catch (Exception ex) {
      Log.CORE.error("Error loading additional libraries", ex);
    }
  }

  private void addShutdownHook() {
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        shutdown();
      }
    });
  }

  public void installContextPlugins() throws AggreGateException {
    pluginDirector.installContextPlugins();
  }

  private void deinstallContextPlugins() throws AggreGateException {
    pluginDirector.deinstallContextPlugins();
  }

  public void launchContextPlugins() throws AggreGateException {
    pluginDirector.launchContextPlugins();
  }

  private void shutdownContextPlugins() throws AggreGateException {
    pluginDirector.shutdownContextPlugins();
  }

  private void startResourcesManager() {
    ResourceManager.initialize(ResourceHelper.getCustomizationUrl(), Resource.class);
  }

  public static void startSecurityDirector() throws AggreGateException {
    securityDirector.start();
  }

  /**
   * Reads the "mailProperties" table from the "config" context, so the context tree must be loaded
   * first.
   */
  private void startMailManager() throws AggreGateException {
    ServerContext configContext = getContextManager().get("config", getCallerController());
    DataTable mailProperties = configContext.getVariable("mailProperties", getCallerController());
    mailManager = new MailManager(PropertiesHelper.tableToProperties(mailProperties));
  }

  /**
   * In the failover cluster role, a "failover" event is also fired on the "administration"
   * context.
   */
  private void fireServerStartupEvents() {
    EventHelper.fireInfoEvent("administration", EventLevel.INFO, Lsres.get().getString("srvServerStartedInfoEvent"));

    if (config.getClusterRole() == ServerConfig.CLUSTER_ROLE_FAILOVER) {
      contextManager.get("administration", getCallerController()).fireEvent("failover");
    }
  }

  private void startLogEventsManager() {
    logEventsManager = new LogEventsManager();
    logEventsManager.start();
  }

  /**
   * Only creates the NetAdmin thread; startSocketControllers starts it.
   */
  private void startNetAdmin() throws AggreGateException {
    if (config.isNetAdminEnabled()) {
      netAdminServerThread = new NetAdminServerThread(config.getNetAdminPort());
    }
  }

  /**
   * Creates the context manager with a new root. A startup script named on the command line runs
   * first. On first launch or in upgrade mode, "upgrade.txt" from the working directory (not the
   * home directory) runs next, if it exists.
   */
  public void loadContextTree() {
    Log.CONTEXT.info(Lsres.get().getString("srvStLoadingContextTree"));
    setStartupStatus(Lsres.get().getString("srvStLoadingContextTree"));

    contextManager = new ServerContextManager();
    contextManager.setRoot(new RootContext());
    
    if (runtimeConfig.getCommandLineStartupScriptFilename() != null) {
      executeStartupScript(runtimeConfig.getCommandLineStartupScriptFilename());
    }

    if ((getRuntimeConfig().isFirstLaunch() || getRuntimeConfig().isUpgradeMode()) && new File(UPGRADE_SCRIPT_FILENAME).isFile()) {
      executeStartupScript(UPGRADE_SCRIPT_FILENAME);
    }    
  }

  /**
   * The context manager's executor is registered with the thread pool manager only after the
   * manager has started.
   */
  public void startContextManager() {
    Log.CONTEXT.info(Lsres.get().getString("srvStStartingContexts"));
    setStartupStatus(Lsres.get().getString("srvStStartingContexts"));
    contextManager.start();
    threadPoolManager.registerPool(new ThreadPoolDescriptor(Lsres.get().getString("srvPoolContextOpExecutors")), contextManager.getExecutorService());
  }


  /**
   * Resolves a name referenced in a startup script to the text of that file, relative to the
   * working directory. resolve cannot throw a checked exception, so an IOException is rethrown
   * unchecked.
   */
  private static NetAdminReferenceResolver RESOLVER = new NetAdminReferenceResolver() {
    @Override
    public String resolve(String name) {
      try {
        Log.NETADMIN.info("Loading file '" + name + "' to use its contents as a referenced value in a startup script");
        return FileUtils.readTextFile("./" + name);
      } catch (IOException ex) {
        throw new IllegalStateException(ex.getMessage(), ex);
      }
    }
  };

  /**
   * Each non-empty line is run as a console command. An exception on any line ends the script and
   * skips the remaining lines; it is logged as a warning and startup continues.
   */
  private void executeStartupScript(String filename) {
    try {
      Log.NETADMIN.info("Executing startup script '" + filename + "'");
      File file = new File(filename);
      BufferedReader br = new BufferedReader(new FileReader(file));
      String cmd;

      while ((cmd = br.readLine()) != null) {
        if (cmd.length() > 0) {
          ConsoleCommandProcessor.process(cmd, RESOLVER, true);
        }
      }

      br.close();
    } catch (Exception ex) {
      Log.NETADMIN.warn("Error executing startup script", ex);
    }
  }

  public void startPluginDirector() throws AggreGateException {
    Log.CORE.info(Lsres.get().getString("srvStStartingPluginManager"));
    setStartupStatus(Lsres.get().getString("srvStStartingPluginManager"));

    // Plugins are searched in the home directory and in any additional directories set in the
    // config.
    pluginDirector = new ServerPluginDirector(runtimeConfig.getHomeDirectory(), getConfig().getPluginsAdditionalDirs());
    pluginDirector.start();
  }

  public void startSdfManager() throws AggreGateException {
    sdfManager = new SdfManager(runtimeConfig.getHomeDirectory());
  }

  /**
   * Setting the flag is enough for execute's polling loop; the notify only wakes it before its 100
   * ms wait runs out.
   */
  public static void restart() {
    Log.CORE.info("Preparing to restart server");
    restartFlag = true;
    synchronized (instance) {
      instance.notifyAll();
    }
  }

  /**
   * Notifies only when neither flag was set yet, so repeated calls notify once. The flag is set in
   * every case, and execute exits with status 0 after shutdown even if a restart was requested
   * earlier.
   */
  public static void stop() {
    Log.CORE.info("Preparing to stop server");
    if (!stopFlag && !restartFlag) {
      synchronized (instance) {
        instance.notifyAll();
      }
    }
    stopFlag = true;
  }

  protected void stopSocketControllers() throws IOException {
    if (clientsServerThread != null) {
      clientsServerThread.shutdown();
    }
  }

  protected void stopTrayMenu() {
    if (trayMenu != null) {
      trayMenu.stop();
    }
  }

  /**
   * Synchronized and guarded by shutdownComplete, so the shutdown hook and execute run it only
   * once between them. The stop event is fired first, while the contexts still run. Steps then run
   * in roughly reverse startup order. A throwable ends the remaining steps but is only logged, and
   * the shutdown is still marked complete.
   */
  public synchronized void shutdown() {
    if (shutdownComplete) return;
    
    Log.CORE.info("Stopping server");

    if (getContextManager() != null) {
      Context con = getContextManager().get("administration", getCallerController());
      if (con != null) {
        EventHelper.fireInfoEvent(con, EventLevel.INFO, Lsres.get().getString("srvServerStoppedInfoEvent"));
      }
    }

    try {
      saveEventStoragesAndConfig();
      stopTrayMenu();
      stopWebServer();
      stopSocketControllers();
      stopLogEventsManager();
      shutdownContextPlugins();
      deinstallContextPlugins();
      stopContextManager();
      stopPluginDirector();
      stopCluster();
      stopDatabase();
      stopNetAdmin();
      Log.CORE.info("Server shutdown complete");
    } catch (Throwable th) {
      Log.CORE.error("Error stopping server: ", th);
    }
    
    shutdownComplete = true;
  }

  /**
   * Relies on the context manager having been created by loadContextTree.
   */
  private void stopContextManager() {
    Log.CONTEXT.info("Stopping context manager");
    contextManager.stop();
  }

  private void stopPluginDirector() throws AggreGateException {
    if (pluginDirector != null) {
      pluginDirector.stop();
    }
  }

  private void stopLogEventsManager() {
    if (logEventsManager != null) {
      logEventsManager.interrupt();
    }
  }
  
  private void stopNetAdmin() {
    if (netAdminServerThread != null) {
      netAdminServerThread.shutdown();
    }
  }

  /**
   * Shown only in GUI mode, using the splash screen (if any) as the dialog's parent.
   */
  protected void showPopup(String header, String msg, int messageType) {
    if (runtimeConfig.isGuiMode()) {
      JOptionPane.showMessageDialog(splashScreen, msg, header, messageType);
    }
  }

  /**
   * ": " separators become line breaks so nested exception messages appear one per line, followed
   * by a pointer to the log file. The process then exits with status 0.
   */
  protected void showStartupErrorAndExit(Throwable th) {
    Log.CORE.fatal("Unexpected error starting server: ", th);

    String message = th.getMessage() != null ? th.getMessage() : th.toString();
    message = message.replace(": ", ": \n");
    message += "\n\n";
    message += MessageFormat.format(Lsres.get().getString("srcCheckLogForErrors"), Server.DEFAULT_LOG_FILENAME);
    message += "\n\n";

    showPopup(Lsres.get().getString("srcErrStartingServer"), message, JOptionPane.ERROR_MESSAGE);

    System.exit(0);
  }

  /**
   * A startup failure shows the error and exits. Otherwise the main thread sleeps in 100 ms waits
   * until restart or stop sets a flag; an interrupt counts as a stop request. After shutdown,
   * status 0 means stop and status 1 means restart.
   */
  protected void execute(String[] argv) {
    try {
      startingFlag = true;
      launch(argv);
    } catch (Throwable ex) {
      showStartupErrorAndExit(ex);
    } finally {
      startingFlag = false;
    }

    do {
      synchronized (this) {
        try {
          wait(FLAG_CHECK_PERIOD);
        } catch (InterruptedException ex) {
          stop();
        }
      }
    } while (!restartFlag && !stopFlag);

    shutdown();

    if (stopFlag) {
      System.exit(0);
    } else {
      Log.CORE.info("Restarting server");
      System.exit(1);
    }
  }

  public static ServerContextManager<ServerContext<ServerContext>> getContextManager() {
    return contextManager;
  }
  
  public static ServerPluginDirector getPluginDirector() {
    return pluginDirector;
  }

  public static PermissionChecker getPermissionChecker() {
    return permissionChecker;
  }

  public static DaoFactory getDaoFactory() {
    return daoFactory;
  }
  
  public static ClusterController getClusterController() {
    return clusterController;
  }
  
  public static ServerConfig getConfig() {
    return config;
  }

  /**
   * Returns null until loadContextTree has created the context manager.
   */
  public static CallerController getCallerController() {
    return (contextManager != null)  ? contextManager.getCallerController() : null;
  }

  public static ServerRuntimeConfig getRuntimeConfig() {
    return runtimeConfig;
  }

  public static LogEventsManager getLogEventsManager() {
    return logEventsManager;
  }

  public static EmbeddedTomcat getEmbeddedTomcat() {
    return embeddedTomcat;
  }

  public static SdfManager getSdfManager() {
    return sdfManager;
  }

  public static DeviceManager getDeviceManager() {
    return deviceManager;
  }

  public static StatisticsManager getStatisticsManager() {
    return statisticsManager;
  }

  public static MailManager getMailManager() {
    return mailManager;
  }

  public static DiscoveryManager getDiscoveryManager() {
    return discoveryManager;
  }

  public static FormatCache getFormatCache() {
    return formatCache;
  }

  public static MaskRepository getMaskRepository() {
    return maskRepository;
  }

  public static ThreadPoolManager getThreadPoolManager() {
    return threadPoolManager;
  }

  public static ThreadPoolExecutor getSyncThreadsPool() {
    return syncThreadsPool;
  }

  public static ScheduledThreadPoolExecutor getSyncTimersPool() {
    return syncTimersPool;
  }

  public static ThreadPoolExecutor getClientThreadsPool() {
    return clientThreadsPool;
  }

  public static boolean isDebugging() {
    return debugging;
  }

  public static void setDebugging(boolean debug) {
    debugging = debug;
  }

  public static boolean isTesting() {
    return testing;
  }

  public static void setTesting(boolean testing) {
    Server.testing = testing;
  }

  public static boolean isStarting() {
    return startingFlag;
  }

  public static boolean isStopping() {
    return stopFlag;
  }

  public static boolean isRestarting() {
    return restartFlag;
  }
  
  public static SecurityDirector getSecurityDirector() {
    return securityDirector;
  }

  public static Date getStartTime() {
    return startTime;
  }

  public static Server getInstance() {
    return instance;
  }
  
  /**
   * Everything runs on the main thread through the single static instance.
   */
  public static void main(String[] argv) {
    instance.execute(argv);
  }

}
