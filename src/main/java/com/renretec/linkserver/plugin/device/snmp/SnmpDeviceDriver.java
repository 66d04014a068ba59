/*
 * Links the platform's device model to SnmpService. setupDeviceContext builds the service for one
 * device, and most DeviceDriver calls after that are passed straight to it, so setupDeviceContext
 * must run before connecting, synchronizing or reading. The server-wide hooks run in the order
 * globalInit, globalStart, globalStop: init creates the configuration context and loads the MIB
 * directory, start reads the trap settings to launch the receiver, and stop shuts it down. The
 * receiver is held in a static field shared by every driver instance, while deviceContext, service
 * and connected belong to one device.
 */
package com.renretec.linkserver.plugin.device.snmp;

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
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.plugin.BasePlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DeviceHelper;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;
import com.renretec.linkserver.plugin.device.snmp.mib.MibImport;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Driver of SNMP devices: agents reached at an address and read through the SNMP service alone
 * (the MIB groups the agent answers for become the device's assets; the scalars and tables of the
 * enabled groups become its variables; snmpGet and snmpSet are its functions). Server-wide, the
 * driver keeps the MIB directory (the modules loaded at start, setting "mibDirectory") and runs
 * the trap receiver (setting "snmpTrapsSettings", SNMPv3 users in "snmpUsers"): a trap or inform
 * becomes a "trap" event of the device with the agent's address, or of the administration context.
 */
public class SnmpDeviceDriver extends BasePlugin implements DeviceDriver
{
  public static final String PLUGIN_ID = "com.renretec.linkserver.plugin.device.snmp";
  
  private static final String SHORT_ID = "snmp";
  
  public static final String V_CONNECTION_PROPERTIES = "connectionProperties";
  public static final String V_MIB_DIRECTORY = "mibDirectory";
  public static final String V_TRAPS_SETTINGS = "snmpTrapsSettings";
  public static final String V_SNMP_USERS = "snmpUsers";
  
  public static final String VF_TRAPS_ENABLED = "snmpTrapsEnabled";
  
  /**
   * MIB modules loaded at start unless the directory setting says otherwise.
   */
  private static final String[] DEFAULT_MIBS = { "SNMPv2-MIB", "IF-MIB" };
  
  /**
   * Trap receiver settings; the default transport and port come from SnmpTrapReceiver.
   */
  private static final TableFormat VFT_TRAPS_SETTINGS = new TableFormat(1, 1);
  static
  {
    VFT_TRAPS_SETTINGS.addField(FieldFormat.create("<" + VF_TRAPS_ENABLED + "><B><A=1><D=" + Lres.get().getString("snmpTrapsEnabled") + ">"));
    VFT_TRAPS_SETTINGS.addField(FieldFormat.create("<snmpTrapsTransport><S><A=" + SnmpTrapReceiver.DEFAULT_SNMP_TRAPS_TRANSPORT + "><D=" + Lres.get().getString("snmpTrapsTransport") + ">")
        .addSelectionValue("udp", "UDP").addSelectionValue("tcp", "TCP"));
    VFT_TRAPS_SETTINGS.addField(CommonFieldFormat.port("snmpTrapsPort", Lres.get().getString("snmpTrapsPort"), SnmpTrapReceiver.DEFAULT_SNMP_TRAPS_PORT));
    VFT_TRAPS_SETTINGS.addField(FieldFormat.create("<snmpTrapsEngineName><A><F=N><D=" + Lres.get().getString("snmpTrapsEngineName") + ">"));
  }
  
  /**
   * Written only by globalStart and globalStop; getTrapReceiver exposes it.
   */
  private static SnmpTrapReceiver trapReceiver;
  
  private Context globalConfigContext;
  
  private DeviceContext deviceContext;
  
  private SnmpService service;
  
  /**
   * Volatile, so isConnected sees the latest value whichever thread connected or disconnected.
   */
  private volatile boolean connected;
  
  public SnmpDeviceDriver()
  {
    super(Lres.get().getString("snmpDevice"));
  }
  
  public SnmpService getSnmpService()
  {
    return service;
  }
  
  @Override
  public void globalInit(Context rootContext) throws PluginException
  {
    // This table of DEFAULT_MIBS becomes the default value of the mibDirectory setting.
    DataTable defaultMibs = new DataTable(MibImport.FORMAT);
    for (String each : DEFAULT_MIBS)
    {
      defaultMibs.addRecord().setValue(MibImport.VF_NAME, each);
    }
    VariableDefinition mibs = new VariableDefinition(V_MIB_DIRECTORY, MibImport.FORMAT, true, true, Lres.get().getString("mibDirectory"));
    mibs.setDefaultValue(defaultMibs);
    VariableDefinition traps = new VariableDefinition(V_TRAPS_SETTINGS, VFT_TRAPS_SETTINGS, true, true, Lres.get().getString("snmpTrapsEnabled"));
    VariableDefinition users = new VariableDefinition(V_SNMP_USERS, SnmpUser.FORMAT, true, true, Lres.get().getString("snmpUsers"));
    globalConfigContext = getPluginDirector().createGlobalConfigContext(this, rootContext, mibs, traps, users);
    
    try
    {
      Context administration = getPluginDirector().getContextManager().get("administration", getPluginDirector().getCallerController());
      // The trap event is added to the administration context only when it is missing, so a
      // repeated init does not define it twice.
      if (administration != null && administration.getEventDefinition(SnmpServiceDefinition.E_TRAP) == null)
      {
        administration.addEventDefinition(new EventDefinition(SnmpServiceDefinition.E_TRAP, SnmpServiceDefinition.EFT_TRAP, Lres.get().getString("trap"), "snmp"));
      }
      
      // The MIB directory is loaded from the stored setting; any context error aborts plugin init
      // as a PluginException.
      MIBDirectory.getMibDirectory().loadFrom(globalConfigContext.getVariable(V_MIB_DIRECTORY, getPluginDirector().getCallerController()));
    }
    catch (ContextException ex)
    {
      throw new PluginException(ex);
    }
  }
  
  /**
   * Starts the trap receiver if the settings have it on.
   */
  @Override
  public void globalStart() throws PluginException
  {
    // Does nothing if globalInit has not created the configuration context.
    if (globalConfigContext == null)
    {
      return;
    }
    try
    {
      CallerController caller = getPluginDirector().getCallerController();
      DataRecord settings = globalConfigContext.getVariable(V_TRAPS_SETTINGS, caller).rec();
      // A null flag counts as off.
      if (!Boolean.TRUE.equals(settings.getBoolean(VF_TRAPS_ENABLED)))
      {
        return;
      }
      // The receiver gets the settings record and the SNMPv3 user table. It is stored in the
      // static field only after run() returns normally, so a failed start leaves nothing to stop.
      SnmpTrapReceiver receiver = new SnmpTrapReceiver(settings, globalConfigContext.getVariable(V_SNMP_USERS, caller));
      receiver.run();
      trapReceiver = receiver;
      Log.PLUGINS.info("SNMP trap receiver listening on " + settings.getString("snmpTrapsTransport") + " port " + settings.getInt("snmpTrapsPort"));
    }
    catch (Exception ex)
    {
      throw new PluginException(ex);
    }
  }
  
  @Override
  public void globalStop() throws PluginException
  {
    // The field is cleared before stopping, so the receiver is forgotten even if stop throws; a
    // receiver that is not working is simply dropped.
    SnmpTrapReceiver receiver = trapReceiver;
    trapReceiver = null;
    if (receiver != null && receiver.isWorkingNow())
    {
      try
      {
        receiver.stop();
      }
      catch (Exception ex)
      {
        throw new PluginException(ex);
      }
    }
  }
  
  @Override
  public void setupDeviceContext(DeviceContext deviceContext) throws ContextException
  {
    // Keeps the context for getPrimaryAddress. It then adds the connection properties, which need
    // manager permissions to write, and the SNMP settings variable, before building the service
    // from the same definition.
    this.deviceContext = deviceContext;
    
    VariableDefinition vd = new VariableDefinition(V_CONNECTION_PROPERTIES, createConnectionPropertiesFormat(), true, true, Lres.get().getString("connectionProperties"), "access");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    deviceContext.addVariableDefinition(vd);
    
    SnmpServiceDefinition definition = new SnmpServiceDefinition(true);
    deviceContext.addVariableDefinition(definition.createSettingsVariableDefinition());
    service = definition.createService(deviceContext);
    service.setPlugin(this);
  }
  
  @Override
  public void configureDeviceAccount(DeviceContext deviceContext) throws ContextException
  {
  }
  
  @Override
  public TableFormat createConnectionPropertiesFormat()
  {
    TableFormat format = new TableFormat(1, 1);
    // The only field is the address, which getPrimaryAddress reads through DeviceHelper.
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
    return "SNMP";
  }
  
  @Override
  public Context getGlobalConfigContext()
  {
    return globalConfigContext;
  }
  
  @Override
  public void accessSettingUpdated(String settingName)
  {
    if (service != null)
    {
      service.accessSettingUpdated(settingName);
    }
  }
  
  @Override
  public boolean isUsesConnections()
  {
    return true;
  }
  
  @Override
  public boolean isConnected()
  {
    return connected;
  }
  
  @Override
  public void connect() throws DeviceException
  {
    // Without an address, connect fails before the service is touched.
    if (getPrimaryAddress() == null)
    {
      throw new DeviceException(Lres.get().getString("noAddress"));
    }
    service.connect();
    // Set only after service.connect returns; if that throws, isConnected stays false.
    connected = true;
  }
  
  @Override
  public void disconnect() throws DeviceException
  {
    // Cleared before the service disconnects, so the driver reports disconnected even if
    // snmpDisconnect throws.
    connected = false;
    service.snmpDisconnect();
  }
  
  @Override
  public boolean shouldSynchronize(SynchronizationParameters parameters) throws ContextException
  {
    return true;
  }
  
  @Override
  public void startSynchronization() throws DeviceException
  {
    service.startSynchronization();
  }
  
  /**
   * @throws DisconnectionException
   *           if the service met an error reaching the agent
   */
  @Override
  public void finishSynchronization() throws DeviceException
  {
    service.finishSynchronization();
    // Only an explicit false from isOnline fails the synchronization; null lets it finish
    // normally.
    if (Boolean.FALSE.equals(service.isOnline()))
    {
      throw new DisconnectionException(service.getOutageReason());
    }
  }
  
  @Override
  public boolean isUsesAssets()
  {
    return true;
  }
  
  @Override
  public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException
  {
    return service.readAssets();
  }
  
  /**
   * Drops the synchronization handlers and keeps the definitions in their order.
   */
  private static List<VariableDefinition> definitionsOf(List<VariableDefinitionWithSynchronizationHandler> list)
  {
    List<VariableDefinition> res = new LinkedList<VariableDefinition>();
    for (VariableDefinitionWithSynchronizationHandler each : list)
    {
      res.add(each.getVariableDefinition());
    }
    return res;
  }
  
  @Override
  public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException
  {
    return definitionsOf(service.readVariableDefinitionsWithHandlers());
  }
  
  @Override
  public List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException
  {
    return definitionsOf(service.readVariableDefinitionsWithHandlers(assets));
  }
  
  @Override
  public List<FunctionDefinition> readFunctionDefinitions() throws ContextException, DeviceException
  {
    return service.readFunctionDefinitions();
  }
  
  @Override
  public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException
  {
    return service.readFunctionDefinitions(assets);
  }
  
  @Override
  public List<EventDefinition> readEventDefinitions() throws ContextException, DeviceException
  {
    // Every device gets the same trap event, whatever its assets; a new definition is made on each
    // call.
    return Collections.singletonList(new EventDefinition(SnmpServiceDefinition.E_TRAP, SnmpServiceDefinition.EFT_TRAP, Lres.get().getString("trap"), "remote"));
  }
  
  @Override
  public List<EventDefinition> readEventDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException
  {
    return readEventDefinitions();
  }
  
  /**
   * Values are read from the agent (the service's fallback reading).
   */
  @Override
  public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException
  {
    return service.readVariableValue(vd, true);
  }
  
  @Override
  public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceSideValue) throws ContextException, DeviceException
  {
    // When the service returns false, a DeviceException naming the variable is thrown.
    if (!service.writeVariableValue(vd, value, deviceSideValue))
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
    // The helper is ignored, and only the name reaches the service; functions and events are never
    // discovered.
    return service.discoverVariable(name);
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
    // A function the service cannot run fails with a DeviceException naming it and never reaches
    // the service.
    if (!service.canExecuteFunction(fd))
    {
      throw new DeviceException(MessageFormat.format(Lres.get().getString("noSuchFunction"), fd.getName()));
    }
    return service.executeFunction(fd, parameters);
  }
  
  @Override
  public VariableStatus getCustomVariableStatus(String name) throws ContextException, DeviceException
  {
    return null;
  }
  
  @Override
  public Set<String> getAddresses()
  {
    String address = getPrimaryAddress();
    // Empty when no address is set, otherwise that address alone.
    return address != null ? Collections.singleton(address) : Collections.<String> emptySet();
  }
  
  @Override
  public String getPrimaryAddress()
  {
    // Read from the device context on every call, so an edited address is used on the next call.
    return DeviceHelper.getConnectionAddress(deviceContext, V_CONNECTION_PROPERTIES);
  }
  
  @Override
  public String getStatus()
  {
    // Null before setupDeviceContext, otherwise the service's outage reason.
    return service == null ? null : service.getOutageReason();
  }
  
  @Override
  public List<Expression> getStatusExpressions(CallerController caller)
  {
    return Collections.emptyList();
  }
  
  /**
   * The trap receiver running, or null.
   */
  public static SnmpTrapReceiver getTrapReceiver()
  {
    return trapReceiver;
  }
}
