/*
 * Runs the NetFlow plug-in's life cycle. globalInit creates the settings config context and the
 * root netflow context that carries the top functions. install adds the four widgets to the
 * repository. globalStart reads the settings, loads the country and AS tables, opens the flow
 * storage and starts the collector, and globalStop undoes the last two. Storage and collector are
 * static and shared through getStorage and getCollector; the storage must be open before a
 * collector can start, since the collector is handed it.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.netflow.collector.FlowStorage;
import com.renretec.linkserver.plugin.context.netflow.collector.NetFlowCollector;
import com.renretec.linkserver.plugin.context.netflow.dns.DnsHostResolver;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTopSourceCountries;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetTopAS;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetTopApplications;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetTopConversations;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetTopCountries;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetTopKey;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Interfaces;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Protocols;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Sensors;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10ToS;

import java.io.File;
import java.net.SocketException;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * NetFlow collector: receives NetFlow v5 export packets on its UDP port (the sender of a packet is the sensor of its
 * flows), keeps the flows in its flow storage (one table a day, under the home directory's "netflow" folder) and
 * offers the "top" functions reading them in the root "netflow" context, with widgets showing them.
 */
public class NetFlowContextPlugin extends AbstractContextPlugin implements ContextPlugin
{
  public static final String ID = "com.renretec.linkserver.plugin.context.netflow";
  
  public static final Logger LOGGER = Logger.getLogger("ag.context.netflow");
  
  public static final String CTX_NETFLOW = "netflow";
  
  /**
   * DATA_DIRECTORY is the folder under the home directory, and DATABASE is the base name of the
   * HSQLDB files inside it.
   */
  public static final String DATA_DIRECTORY = "netflow";
  public static final String DATABASE = "flows";
  
  /**
   * V_SETTINGS names the settings variable; the VF_ names are its fields, read in globalStart.
   */
  public static final String V_SETTINGS = "netflowSettings";
  public static final String VF_COLLECTOR_ENABLED = "collectorEnabled";
  public static final String VF_COLLECTOR_ADDRESS = "collectorAddress";
  public static final String VF_COLLECTOR_PORT = "collectorPort";
  public static final String VF_STORAGE_DAYS = "storageDays";
  public static final String VF_RESOLVE_HOST_NAMES = "resolveHostNames";
  
  /**
   * Used when the settings record leaves the port or the storage days unset.
   */
  public static final int DEFAULT_PORT = 2055;
  public static final int DEFAULT_STORAGE_DAYS = 7;
  
  /**
   * The group the NetFlow widgets are put into within each user's widgets, through
   * NetFlowWidgetBuilder.addToGroup.
   */
  public static final Group GROUP_NETFLOW = new Group(CTX_NETFLOW, Lres.get().getString("netflow"), true);
  
  private static final TableFormat VFT_SETTINGS = new TableFormat(1, 1);
  
  /**
   * Each field's type letter must match the getter used on it in globalStart: getBoolean for 'B',
   * getString for 'S' and getInt for 'I'.
   */
  static
  {
    VFT_SETTINGS.addField(FieldFormat.create(VF_COLLECTOR_ENABLED, 'B', Lres.get().getString("collectorEnabled"), true));
    VFT_SETTINGS.addField(FieldFormat.create(VF_COLLECTOR_ADDRESS, 'S', Lres.get().getString("collectorAddress"), ""));
    VFT_SETTINGS.addField(FieldFormat.create(VF_COLLECTOR_PORT, 'I', Lres.get().getString("collectorPort"), DEFAULT_PORT));
    VFT_SETTINGS.addField(FieldFormat.create(VF_STORAGE_DAYS, 'I', Lres.get().getString("storageDays"), DEFAULT_STORAGE_DAYS));
    VFT_SETTINGS.addField(FieldFormat.create(VF_RESOLVE_HOST_NAMES, 'B', Lres.get().getString("resolveHostNames"), true));
  }
  
  /**
   * Volatile so that getStorage and getCollector, which take no lock, see the latest value set by
   * the synchronized start and stop methods or by globalStart and globalStop.
   */
  private static volatile FlowStorage storage;
  private static volatile NetFlowCollector collector;
  
  /**
   * Set in globalInit; while it is null, getSettings falls back to a blank record.
   */
  private Context configContext;
  
  public NetFlowContextPlugin()
  {
    super(Lres.get().getString("netflow"));
  }
  
  @Override
  public void globalInit(Context rootContext) throws PluginException
  {
    VariableDefinition settings = new VariableDefinition(V_SETTINGS, VFT_SETTINGS, true, true, Lres.get().getString("netflowSettings"));
    // The config context holds the single settings variable, which getSettings reads back when the
    // plug-in starts.
    configContext = createGlobalConfigContext(rootContext, settings);
    
    BaseServerContext context = new BaseServerContext(CTX_NETFLOW, ServerPermissionChecker.getObserverPermissions());
    context.setDescription(getDescription());
    
    context.addFunctionDefinition(new FunctionGetTopApplications());
    context.addFunctionDefinition(new FunctionGetTopConversations());
    context.addFunctionDefinition(new FunctionGetTopAS());
    context.addFunctionDefinition(new FunctionGetTopCountries());
    context.addFunctionDefinition(new FunctionGetSubTopSourceCountries());
    // FunctionGetTopKey is built by factory methods, one for each grouping key, rather than by a
    // class for each key.
    context.addFunctionDefinition(FunctionGetTopKey.interfaces());
    context.addFunctionDefinition(FunctionGetTopKey.protocols());
    context.addFunctionDefinition(FunctionGetTopKey.sensors());
    context.addFunctionDefinition(FunctionGetTopKey.typesOfService());
    
    rootContext.addChild(context);
  }
  
  @Override
  public void install(ContextManager cm) throws ContextException, PluginException
  {
    // Each widget is given GROUP_NETFLOW so that it is grouped in users' widgets; all are
    // registered before the parent install runs.
    RepositoryManager.get().add(new WidgetTop10Interfaces(GROUP_NETFLOW));
    RepositoryManager.get().add(new WidgetTop10Protocols(GROUP_NETFLOW));
    RepositoryManager.get().add(new WidgetTop10Sensors(GROUP_NETFLOW));
    RepositoryManager.get().add(new WidgetTop10ToS(GROUP_NETFLOW));
    
    super.install(cm);
  }
  
  /**
   * Opens the flow storage and starts the collector if the settings have it on.
   */
  @Override
  public void globalStart() throws PluginException
  {
    DataRecord settings = getSettings();
    
    File directory = new File(Server.getRuntimeConfig().getHomeDirectory(), DATA_DIRECTORY);
    // Created on first start so that the storage files and the optional countries and AS files
    // have a place; until those files exist, loadTables loads empty tables.
    directory.mkdirs();
    NetFlowHelper.loadTables(directory);
    // A missing value counts as on: only an explicit false turns host name resolution off.
    DnsHostResolver.get().setEnabled(!Boolean.FALSE.equals(settings.getBoolean(VF_RESOLVE_HOST_NAMES)));
    
    try
    {
      Integer days = settings.getInt(VF_STORAGE_DAYS);
      // The JDBC URL opens an HSQLDB file database at <home>/netflow/flows (absolute path);
      // shutdown=true makes HSQLDB close the database when its last connection closes. Unset days
      // fall back to 7.
      storage = new FlowStorage("jdbc:hsqldb:file:" + new File(directory, DATABASE).getAbsolutePath() + ";shutdown=true", days != null ? days : DEFAULT_STORAGE_DAYS);
    }
    catch (SQLException ex)
    {
      LOGGER.error(MessageFormat.format(Lres.get().getString("errStorage"), ex.getMessage()), ex);
      // If the storage cannot open, the plug-in start fails and the collector is never started.
      throw new PluginException(ex);
    }
    
    // As with host names, only an explicit false disables the collector, and the storage stays
    // open either way.
    if (Boolean.FALSE.equals(settings.getBoolean(VF_COLLECTOR_ENABLED)))
    {
      LOGGER.info(Lres.get().getString("collectorDisabled"));
      return;
    }
    
    Integer port = settings.getInt(VF_COLLECTOR_PORT);
    try
    {
      // An unset port falls back to 2055; the address is passed on exactly as read from the
      // settings.
      startCollector(settings.getString(VF_COLLECTOR_ADDRESS), port != null ? port : DEFAULT_PORT);
    }
    catch (SocketException ex)
    {
      // The flows already kept stay readable without the collector
      LOGGER.error(MessageFormat.format(Lres.get().getString("errCollector"), port, ex.getMessage()), ex);
    }
  }
  
  @Override
  public void globalStop() throws PluginException
  {
    // The collector was handed the storage, so it is stopped before the storage is closed.
    stopCollector();
    // The reference is taken and cleared before closing, so getStorage callers see null instead of
    // a storage that is closing, and a later startCollector refuses to start.
    FlowStorage s = storage;
    storage = null;
    if (s != null)
    {
      s.close();
    }
  }
  
  private DataRecord getSettings()
  {
    // configContext is null before globalInit. In that case, or if the read fails, a new record of
    // the settings format is returned, and globalStart falls back to its defaults for any field
    // left null.
    if (configContext != null)
    {
      try
      {
        CallerController caller = getPluginDirector().getCallerController();
        return configContext.getVariable(V_SETTINGS, caller).rec();
      }
      catch (ContextException ex)
      {
        LOGGER.warn("Error reading NetFlow settings, using defaults", ex);
      }
    }
    return new DataRecord(VFT_SETTINGS);
  }
  
  /**
   * Starts the collector on the port (0: a free one), stopping the one running. It stores into the running flow
   * storage.
   */
  public static synchronized NetFlowCollector startCollector(String address, int port) throws SocketException
  {
    // Start and stop are both synchronized on the class, so two concurrent starts cannot leave two
    // collectors running.
    if (storage == null)
    {
      throw new SocketException(Lres.get().getString("errNoStorage"));
    }
    // The running collector is stopped first, so at most one collector exists at any time.
    stopCollector();
    collector = new NetFlowCollector(address, port, storage);
    // getPort reports the port in use, so when port 0 was asked for, the log shows the port
    // actually picked.
    LOGGER.info(MessageFormat.format(Lres.get().getString("collectorStarted"), String.valueOf(collector.getPort())));
    return collector;
  }
  
  public static synchronized void stopCollector()
  {
    // Taken and cleared before stop, so getCollector returns null while the old collector shuts
    // down.
    NetFlowCollector c = collector;
    collector = null;
    if (c != null)
    {
      c.stop();
    }
  }
  
  public static NetFlowCollector getCollector()
  {
    return collector;
  }
  
  public static FlowStorage getStorage()
  {
    return storage;
  }
}
