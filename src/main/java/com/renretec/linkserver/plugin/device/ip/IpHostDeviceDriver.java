/*
 * Implements the IP-host device driver by handing almost every call to per-device services built
 * from ServiceDefinitionRepository. setupDeviceContext must run first: it defines the connection
 * properties, each service's settings and the status-rule variables, then creates the services and
 * configuration management. A synchronization calls startSynchronization, reads definitions and
 * values through the services, and ends with finishSynchronization, which sets the online flag.
 * readVariableDefinitions fills the owner and handler maps that readVariableValue,
 * writeVariableValue and getCustomVariableStatus later use. The global methods share one static
 * configuration context with every device.
 */
package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.plugin.BasePlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.DeviceHelper;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.ServiceOutage;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMContext;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMFileServers;
import com.renretec.linkserver.plugin.device.ip.ping.PingFunction;
import com.renretec.linkserver.plugin.device.ip.services.ServiceDefinitionRepository;
import com.renretec.linkserver.plugin.device.snmp.SnmpService;
import com.renretec.linkserver.plugin.device.snmp.SnmpServiceDefinition;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Driver of IP hosts: machines reached by their address and watched through services (ping, TCP
 * ports, HTTP, RADIUS, see {@link ServiceDefinitionRepository}). Each service has a settings
 * variable of the "access" group that switches it on and tunes it; an enabled service publishes
 * its result variables, read on every synchronization, and its functions. An IP host keeps no
 * connection: after each synchronization the host is set online if one of its connection status
 * rules (variable "connectionStatusExpressions", by default one per service with a result
 * variable) finds its service successful, offline if all enabled rules that could tell find
 * theirs failed or the host has no address, and online if no rule could tell.
 */
public class IpHostDeviceDriver extends BasePlugin implements DeviceDriver
{
  private static final String SHORT_ID = "ipHost";
  
  public static final String V_CONNECTION_PROPERTIES = "connectionProperties";
  public static final String V_CONNECTION_STATUS_EXPRESSIONS = "connectionStatusExpressions";
  
  private static final String GROUP_ACCESS = "access";
  private static final String GROUP_REMOTE = "remote";
  
  /**
   * The outage event carries exactly one record: the service name, the outage start, its duration,
   * and an optional reason.
   */
  private static final TableFormat EFT_OUTAGE = new TableFormat(1, 1);
  static
  {
    EFT_OUTAGE.addField(FieldFormat.create("<service><S><D=" + Lres.get().getString("service") + ">"));
    EFT_OUTAGE.addField(FieldFormat.create("<start><D><D=" + Lres.get().getString("outageStart") + ">"));
    EFT_OUTAGE.addField(FieldFormat.create("<duration><L><D=" + Lres.get().getString("outageDuration") + ">"));
    EFT_OUTAGE.addField(FieldFormat.create("<reason><S><F=N><D=" + Lres.get().getString("outageReason") + ">"));
  }
  
  /**
   * Assigned by setupDeviceContext. Every other method that uses it relies on that call having
   * been made first.
   */
  private DeviceContext deviceContext;
  
  /**
   * The plug-in's global configuration (configuration management scripts and file servers), made
   * by the registered instance and shared by the instances of all devices.
   */
  private static volatile Context globalConfigContext;
  
  /**
   * The services of the device by name, in the repository's order.
   */
  private final Map<String, Service> services = new LinkedHashMap<String, Service>();
  
  /**
   * Service and handler of each result variable published on the last reading of definitions.
   */
  private final Map<String, Service> variableOwners = new ConcurrentHashMap<String, Service>();
  private final Map<String, SynchronizationHandler> variableHandlers = new ConcurrentHashMap<String, SynchronizationHandler>();
  
  /**
   * Volatile, so that getStatus sees the value the last finishSynchronization wrote even when it
   * is called from another thread.
   */
  private volatile String status;
  
  /**
   * Configuration management of the device: its configuration reading and writing functions.
   */
  private CCMContext ccm;
  
  public IpHostDeviceDriver()
  {
    super(Lres.get().getString("ipHost"));
  }
  
  /**
   * The service of that name, or null.
   */
  public Service getService(String name)
  {
    return services.get(name);
  }
  
  /**
   * The SNMP service of the device.
   */
  public SnmpService getSnmpService()
  {
    // Returns null if no service is registered under the SNMP id.
    return (SnmpService) services.get(SnmpServiceDefinition.SERVICE_ID);
  }
  
  /**
   * Configuration management of the device.
   */
  public CCMContext getCcm()
  {
    return ccm;
  }
  
  @Override
  public void globalInit(Context rootContext) throws PluginException
  {
    // Created here and used by globalStart, so globalInit must run before globalStart.
    globalConfigContext = getPluginDirector().createGlobalConfigContext(this, rootContext, CCMFileServers.createGlobalVariableDefinitions());
  }
  
  @Override
  public void globalStart() throws PluginException
  {
    CCMFileServers.get().start(globalConfigContext);
    // A discovery provider backed by this driver is registered on every global start.
    Server.getDiscoveryManager().addProvider(new IpHostDiscoveryProvider(this));
  }
  
  @Override
  public void globalStop() throws PluginException
  {
    CCMFileServers.get().stop();
  }
  
  public List<Service> getServices()
  {
    // Returns a copy, so callers cannot change the service map and can iterate while it is in use.
    return new LinkedList<Service>(services.values());
  }
  
  @Override
  public void setupDeviceContext(DeviceContext deviceContext) throws ContextException
  {
    this.deviceContext = deviceContext;
    
    // The connection properties hold one record with a single address field, which
    // getPrimaryAddress reads.
    VariableDefinition vd = new VariableDefinition(V_CONNECTION_PROPERTIES, createConnectionPropertiesFormat(), true, true, Lres.get().getString("connectionProperties"),
        GROUP_ACCESS);
    vd.setHelpId("ls_drivers_ip_host_connection");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    deviceContext.addVariableDefinition(vd);
    
    // Default status rules are collected here from every service definition during the loop below.
    DataTable statusRules = new DataTable(ConnectionStatusExpression.FORMAT);
    
    for (ServiceDefinition<Service> definition : ServiceDefinitionRepository.getServiceDefinitions())
    {
      VariableDefinition settings = definition.createSettingsVariableDefinition();
      // A settings variable is skipped if the context already has one of that name, so two
      // definitions sharing a name do not clash.
      if (settings != null && deviceContext.getVariableDefinition(settings.getName()) == null)
      {
        deviceContext.addVariableDefinition(settings);
      }
      
      // A definition that creates no service still contributes its settings variable and its
      // status rules.
      Service service = definition.createService(deviceContext);
      if (service != null)
      {
        // Services are keyed by definition name. The LinkedHashMap keeps the repository's order,
        // and that order decides which service wins in readVariableValue, discoverVariable and
        // executeFunction.
        services.put(definition.getName(), service);
      }
      
      definition.addConnectionStatusRecordsTo(statusRules);
    }
    
    // The rules variable is defined after the loop so that its default value holds every
    // definition's rule records.
    vd = new VariableDefinition(V_CONNECTION_STATUS_EXPRESSIONS, ConnectionStatusExpression.FORMAT, true, true, Lres.get().getString("connectionStatusExpressions"),
        GROUP_ACCESS);
    vd.setHelpId("ls_drivers_ip_host_connection_status");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setDefaultValue(statusRules);
    deviceContext.addVariableDefinition(vd);
    
    if (deviceContext instanceof BaseServerContext)
    {
      // The ping function is installed only on server contexts. Other contexts do without it.
      PingFunction.install((BaseServerContext) deviceContext);
    }
    
    CCMFileServers servers = CCMFileServers.get();
    // Configuration management uses the FTP, SSH and TFTP servers shared by all devices.
    ccm = new CCMContext(this, deviceContext, servers.getFTPServer(), servers.getSSHServer(), servers.getTFTPServer());
    try
    {
      ccm.init();
    }
    catch (DeviceException ex)
    {
      // A DeviceException from init is wrapped, because this method may only throw
      // ContextException.
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  @Override
  public void configureDeviceAccount(DeviceContext deviceContext) throws ContextException
  {
  }
  
  @Override
  public TableFormat createConnectionPropertiesFormat()
  {
    TableFormat format = new TableFormat(1, 1);
    format.addField(FieldFormat.create("<" + CommonFieldFormat.VF_ADDRESS + "><S><A=><D=" + Cres.get().getString("address") + ">"));
    return format;
  }
  
  @Override
  public String getShortId()
  {
    return SHORT_ID;
  }
  
  @Override
  public String getProtocol()
  {
    return "IP";
  }
  
  @Override
  public Context getGlobalConfigContext()
  {
    return globalConfigContext;
  }
  
  @Override
  public void accessSettingUpdated(String settingName)
  {
    // Every service hears about every access setting change, and each one decides whether the
    // setting concerns it.
    for (Service each : services.values())
    {
      each.accessSettingUpdated(settingName);
    }
    
    // Configuration management reacts only to its read/write setting. A failure there is logged
    // rather than thrown, so the caller still completes the update.
    if (ccm != null && CCMContext.V_CONFIG_READ_WRITE.equals(settingName))
    {
      try
      {
        ccm.readWriteSettingsUpdated();
      }
      catch (DeviceException ex)
      {
        Log.DEVICE.warn("Unable to apply configuration reading and writing settings of " + deviceContext, ex);
      }
    }
  }
  
  /**
   * An IP host keeps no session: its online state comes from its services, see
   * {@link #finishSynchronization()}.
   */
  @Override
  public boolean isUsesConnections()
  {
    return false;
  }
  
  @Override
  public boolean isConnected()
  {
    // Always reports connected, because there is no session to lose; connect does nothing.
    return true;
  }
  
  @Override
  public void connect() throws DeviceException
  {
  }
  
  @Override
  public void disconnect() throws DeviceException
  {
    // A service that fails to disconnect is logged at debug level and does not stop the others
    // from disconnecting.
    for (Service each : services.values())
    {
      try
      {
        each.disconnect();
      }
      catch (DeviceException ex)
      {
        Log.DEVICE.debug("Error disconnecting service " + each.getName() + " of " + deviceContext, ex);
      }
    }
  }
  
  @Override
  public boolean shouldSynchronize(SynchronizationParameters parameters) throws ContextException
  {
    return true;
  }
  
  @Override
  public void startSynchronization() throws DeviceException
  {
    for (Service each : services.values())
    {
      each.startSynchronization();
    }
  }
  
  /**
   * Settles the services' outages, then judges the host by its connection status rules.
   */
  @Override
  public void finishSynchronization() throws DeviceException
  {
    // Every service finishes its synchronization, even when the host turns out to have no address.
    for (Service each : services.values())
    {
      each.finishSynchronization();
    }
    
    boolean online;
    
    // With no address, the host is offline whatever the rules say, and the status shows the
    // "noAddress" message.
    if (getPrimaryAddress() == null)
    {
      status = Lres.get().getString("noAddress");
      online = false;
    }
    else
    {
      // Only an explicit false makes the host offline; null, meaning no rule could tell, counts as
      // online. For example, rules giving false and null result in false, so the host is offline.
      // Rules giving false and true result in true, so it is online.
      online = !Boolean.FALSE.equals(evaluateConnectionStatus());
    }
    
    // The online flag is set only on a DefaultDeviceContext. Other contexts are left as they are.
    if (deviceContext instanceof DefaultDeviceContext)
    {
      ((DefaultDeviceContext) deviceContext).setOnline(online);
    }
  }
  
  /**
   * True if an enabled rule finds its service successful, false if all enabled rules that could
   * tell find theirs failed, null if no rule could tell.
   */
  private Boolean evaluateConnectionStatus()
  {
    // Collects the comments of the rules that found their service failed, to build the status
    // text.
    List<String> offline = new LinkedList<String>();
    Boolean result = null;
    
    try
    {
      CallerController caller = deviceContext.getContextManager().getCallerController();
      Evaluator evaluator = new Evaluator(deviceContext.getContextManager(), deviceContext, null, caller);
      
      // Any true outcome wins. A false outcome sets the result only while it is still null, so the
      // sequence false, true ends true, and true, false stays true.
      for (ConnectionStatusExpression rule : getConnectionStatusRules())
      {
        try
        {
          // Disabled rules are skipped. They affect neither the result nor the list of failed
          // services.
          if (!rule.isEnabled(evaluator))
          {
            continue;
          }
          
          Boolean ruleOnline = rule.isOnline(evaluator);
          
          if (Boolean.TRUE.equals(ruleOnline))
          {
            result = true;
          }
          else if (Boolean.FALSE.equals(ruleOnline))
          {
            offline.add(rule.getComment());
            if (result == null)
            {
              result = false;
            }
          }
        }
        catch (ConnectionStatusEvaluationException ex)
        {
          // A rule whose expressions cannot be evaluated is logged and counts as unable to tell.
          Log.DEVICE.warn(ex.getMessage() + " in " + deviceContext, ex);
        }
      }
    }
    catch (ContextException ex)
    {
      // If the rules cannot be read, the result stays null, so the host counts as online.
      Log.DEVICE.warn("Unable to read connection status rules of " + deviceContext, ex);
    }
    
    // The status names failed rules even when another rule made the host online. For example, a
    // failed rule commented "ping" gives the servicesFailed message filled with "[ping]". When
    // nothing failed, the status is cleared to null.
    status = offline.isEmpty() ? null : MessageFormat.format(Lres.get().getString("servicesFailed"), offline.toString());
    
    return result;
  }
  
  private List<ConnectionStatusExpression> getConnectionStatusRules() throws ContextException
  {
    List<ConnectionStatusExpression> rules = new LinkedList<ConnectionStatusExpression>();
    
    // The rules are read afresh on each call, so edits take effect at the next synchronization.
    DataTable table = deviceContext.getVariable(V_CONNECTION_STATUS_EXPRESSIONS, deviceContext.getContextManager().getCallerController());
    
    for (DataRecord rec : table)
    {
      ConnectionStatusExpression rule = new ConnectionStatusExpression();
      rule.setComment(rec.getString(ConnectionStatusExpression.VF_COMMENT));
      rule.setEnabledExpression(rec.getString(ConnectionStatusExpression.VF_ENABLED_EXPRESSION));
      rule.setStatusExpression(rec.getString(ConnectionStatusExpression.VF_STATUS_EXPRESSION));
      rules.add(rule);
    }
    
    return rules;
  }
  
  @Override
  public boolean isUsesAssets()
  {
    return false;
  }
  
  @Override
  public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException
  {
    return Collections.emptyList();
  }
  
  /**
   * The result variables of the enabled services. Each gets the default synchronization options
   * its service defines (for one named variable, or the only ones given) unless it has its own.
   */
  @Override
  public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException
  {
    List<VariableDefinition> res = new LinkedList<VariableDefinition>();
    
    // Both maps are cleared first, so variables of services that stopped publishing them lose
    // their owner and handler.
    variableOwners.clear();
    variableHandlers.clear();
    
    for (Service service : services.values())
    {
      for (VariableDefinitionWithSynchronizationHandler each : service.readVariableDefinitionsWithHandlers())
      {
        VariableDefinition vd = each.getVariableDefinition();
        res.add(vd);
        variableOwners.put(vd.getName(), service);
        if (each.getSynchronizationHandler() != null)
        {
          variableHandlers.put(vd.getName(), each.getSynchronizationHandler());
        }
        // Default synchronization options are applied again on every reading of definitions.
        applyDefaultSynchronizationOptions(service, vd.getName());
      }
    }
    
    return res;
  }
  
  private void applyDefaultSynchronizationOptions(Service service, String variable)
  {
    // Only a DefaultDeviceContext accepts default synchronization options, so other contexts are
    // skipped.
    if (!(deviceContext instanceof DefaultDeviceContext))
    {
      return;
    }
    
    Map<String, SettingSynchronizationOptions> defaults = service.getDefinition().getDefaultSynchronizationOptions();
    
    if (defaults == null || defaults.isEmpty())
    {
      return;
    }
    
    SettingSynchronizationOptions so = defaults.get(variable);
    
    // If the variable has no entry of its own but there is exactly one entry, that entry applies.
    // For example, defaults {"a": x} give x to a variable named "b". With two entries and no
    // match, nothing is applied.
    if (so == null && defaults.size() == 1)
    {
      so = defaults.values().iterator().next();
    }
    
    if (so != null)
    {
      ((DefaultDeviceContext) deviceContext).setDefaultSynchronizationOptions(variable, true, so.clone());
    }
  }
  
  @Override
  public List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException
  {
    return readVariableDefinitions();
  }
  
  @Override
  public List<FunctionDefinition> readFunctionDefinitions() throws ContextException, DeviceException
  {
    List<FunctionDefinition> res = new LinkedList<FunctionDefinition>();
    
    for (Service each : services.values())
    {
      // Function definitions are gathered in service order, with configuration management's
      // functions appended last.
      res.addAll(each.readFunctionDefinitions());
    }
    
    if (ccm != null)
    {
      res.addAll(ccm.readFunctionDefinitions());
    }
    
    return res;
  }
  
  @Override
  public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException
  {
    return readFunctionDefinitions();
  }
  
  @Override
  public List<EventDefinition> readEventDefinitions() throws ContextException, DeviceException
  {
    List<EventDefinition> res = new LinkedList<EventDefinition>();
    res.add(new EventDefinition(ServiceOutage.E_OUTAGE, EFT_OUTAGE, Lres.get().getString("outage"), GROUP_REMOTE));
    return res;
  }
  
  @Override
  public List<EventDefinition> readEventDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException
  {
    return readEventDefinitions();
  }
  
  @Override
  public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException
  {
    // The owner comes from the last readVariableDefinitions call.
    Service owner = variableOwners.get(vd.getName());
    
    if (owner != null)
    {
      // A service that answers nothing from its results (SNMP) reads the device (fallback).
      DataTable value = owner.readVariableValue(vd, false);
      return value != null ? value : owner.readVariableValue(vd, true);
    }
    
    // A variable with no owner is offered to each service in order, asking only from results. The
    // first non-null answer is returned.
    for (Service each : services.values())
    {
      DataTable value = each.readVariableValue(vd, false);
      if (value != null)
      {
        return value;
      }
    }
    
    // Thrown when no service answered for the variable.
    throw new DeviceException(MessageFormat.format(Lres.get().getString("noSuchVariable"), vd.getName()));
  }
  
  @Override
  public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceSideValue) throws ContextException, DeviceException
  {
    Service owner = variableOwners.get(vd.getName());
    
    // A variable is not writable if it has no owner or if its owner refuses the write.
    if (owner == null || !owner.writeVariableValue(vd, value, deviceSideValue))
    {
      throw new DeviceException(MessageFormat.format(Lres.get().getString("variableNotWritable"), vd.getName()));
    }
  }
  
  @Override
  public boolean isUseDeviceSideValuesCache()
  {
    return false;
  }
  
  @Override
  public void updateVariableModificationTime(String name, Date time) throws ContextException, DeviceException
  {
  }
  
  @Override
  public VariableDefinition discoverVariable(String name, Object helper) throws ContextException, DeviceException
  {
    for (Service each : services.values())
    {
      // The first service that recognizes the name provides the definition. If none does, the
      // result is null.
      VariableDefinition vd = each.discoverVariable(name);
      if (vd != null)
      {
        return vd;
      }
    }
    return null;
  }
  
  @Override
  public FunctionDefinition discoverFunction(String name, Object helper) throws ContextException, DeviceException
  {
    return null;
  }
  
  @Override
  public EventDefinition discoverEvent(String name, Object helper) throws ContextException, DeviceException
  {
    return null;
  }
  
  @Override
  public DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException
  {
    // Configuration management is asked first, so its functions take precedence over the
    // services'. Disabled services are skipped even if they know the function.
    if (ccm != null && ccm.canExecuteFunction(fd))
    {
      return ccm.executeFunction(fd, parameters);
    }
    
    for (Service each : services.values())
    {
      if (each.isEnabled() && each.canExecuteFunction(fd))
      {
        return each.executeFunction(fd, parameters);
      }
    }
    
    throw new DeviceException(MessageFormat.format(Lres.get().getString("noSuchFunction"), fd.getName()));
  }
  
  @Override
  public VariableStatus getCustomVariableStatus(String name) throws ContextException, DeviceException
  {
    SynchronizationHandler handler = variableHandlers.get(name);
    // Variables without a synchronization handler get null, meaning no custom status.
    return handler != null ? handler.getCustomStatus() : null;
  }
  
  @Override
  public Set<String> getAddresses()
  {
    String address = getPrimaryAddress();
    // With no address set, the result is an empty set.
    return address != null ? Collections.singleton(address) : Collections.<String> emptySet();
  }
  
  /**
   * The address of the connection properties, or null if it is not set.
   */
  @Override
  public String getPrimaryAddress()
  {
    return DeviceHelper.getConnectionAddress(deviceContext, V_CONNECTION_PROPERTIES);
  }
  
  /**
   * The services found failed on the last synchronization, or null.
   */
  @Override
  public String getStatus()
  {
    return status;
  }
  
  /**
   * The status expressions of the enabled connection status rules.
   */
  @Override
  public List<Expression> getStatusExpressions(CallerController caller)
  {
    List<Expression> res = new LinkedList<Expression>();
    
    try
    {
      Evaluator evaluator = new Evaluator(deviceContext.getContextManager(), deviceContext, null, caller);
      
      for (ConnectionStatusExpression rule : getConnectionStatusRules())
      {
        try
        {
          // Rules without a status expression are left out. Evaluation uses the given caller, and
          // failures are logged only at debug level.
          if (rule.isEnabled(evaluator) && rule.getStatusExpression() != null)
          {
            res.add(new Expression(rule.getStatusExpression()));
          }
        }
        catch (ConnectionStatusEvaluationException ex)
        {
          Log.DEVICE.debug(ex.getMessage(), ex);
        }
      }
    }
    catch (ContextException ex)
    {
      Log.DEVICE.debug("Unable to read connection status rules of " + deviceContext, ex);
    }
    
    return res;
  }
}
