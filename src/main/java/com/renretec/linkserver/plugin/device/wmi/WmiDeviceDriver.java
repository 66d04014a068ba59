/*
 * Adapts one WmiService to the server's device driver contract: almost every method forwards to
 * the service, and this class adds only the connection-properties setting and the reshaping of the
 * service's results. setupDeviceContext must run first: it registers that setting on the device
 * context and only then asks the service definition to create the service, so deviceContext and
 * service are null until it runs and the forwarding methods depend on it. Variable definitions
 * reach the server without the service's synchronization handlers, and addresses are read back
 * from the setting's address field.
 */
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.plugin.BasePlugin;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Driver of hosts reached through WMI over DCOM: a device of this driver has one WMI
 * service, alone, whose settings are the device's connection properties (address, credentials,
 * namespace...). Its settings are the enabled WMI classes (one record per instance), the WQL
 * queries of the device and the events polled by its event queries; its functions are the
 * methods of the enabled classes.
 */
public class WmiDeviceDriver extends BasePlugin implements DeviceDriver
{
  /**
   * Name of the device setting that holds the WMI connection properties; given to the service
   * definition below and read by getPrimaryAddress.
   */
  public static final String V_CONNECTION_PROPERTIES = "connectionProperties";
  
  private static final String SHORT_ID = "wmi";
  
  /**
   * Describes the single WMI service and creates it for the device in setupDeviceContext.
   */
  private final WmiServiceDefinition definition = new WmiServiceDefinition(V_CONNECTION_PROPERTIES, true);
  
  private DeviceContext deviceContext;
  
  /**
   * The device's service, built by setupDeviceContext; most methods forward to it.
   */
  private WmiService service;
  
  public WmiDeviceDriver()
  {
    super(Lres.get().getString("wmiDevice"));
  }
  
  @Override
  public void setupDeviceContext(DeviceContext aDeviceContext) throws ContextException
  {
    deviceContext = aDeviceContext;
    
    // Declared writable in group "access" with the format createConnectionPropertiesFormat
    // returns; writing is then limited to manager permissions.
    VariableDefinition vd = new VariableDefinition(V_CONNECTION_PROPERTIES, createConnectionPropertiesFormat(), true, true, Lres.get().getString("wmiSettings"), "access");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    deviceContext.addVariableDefinition(vd);
    
    // Created after the setting is registered, so the setting already exists on the context when
    // the service is built.
    service = definition.createService(deviceContext);
  }
  
  @Override
  public void configureDeviceAccount(DeviceContext aDeviceContext) throws ContextException
  {
  }
  
  @Override
  public TableFormat createConnectionPropertiesFormat()
  {
    // The same format is used for the setting registered in setupDeviceContext; the flags are
    // passed as they stand.
    return WmiServiceDefinition.createSettingsFormat(true, true);
  }
  
  public WmiService getService()
  {
    return service;
  }
  
  @Override
  public String getShortId()
  {
    return SHORT_ID;
  }
  
  @Override
  public String getProtocol()
  {
    return "WMI";
  }
  
  @Override
  public Context getGlobalConfigContext()
  {
    return null;
  }
  
  @Override
  public void accessSettingUpdated(String settingName)
  {
    // Forwarded to the service; before setupDeviceContext the service is null and this throws
    // NullPointerException.
    service.accessSettingUpdated(settingName);
  }
  
  @Override
  public boolean isUsesConnections()
  {
    return true;
  }
  
  @Override
  public boolean isConnected()
  {
    // Connection state belongs to the service; this driver keeps none of its own.
    return service.hasConnection();
  }
  
  @Override
  public void connect() throws DeviceException
  {
    service.connect();
  }
  
  @Override
  public void disconnect() throws DeviceException
  {
    service.disconnect();
  }
  
  @Override
  public boolean shouldSynchronize(SynchronizationParameters parameters) throws ContextException
  {
    // Every synchronization is accepted; the service brackets it through its start and finish
    // calls.
    return true;
  }
  
  @Override
  public void startSynchronization() throws DeviceException
  {
    service.startSynchronization();
  }
  
  @Override
  public void finishSynchronization() throws DeviceException
  {
    service.finishSynchronization();
  }
  
  @Override
  public boolean isUsesAssets()
  {
    // Assets are used, so the overloads taking assets pass the chosen assets on to the service.
    return true;
  }
  
  @Override
  public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException
  {
    return service.readAssets();
  }
  
  @Override
  public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException
  {
    // The service returns each definition paired with a synchronization handler; only the
    // definitions are passed on.
    return definitionsOf(service.readVariableDefinitionsWithHandlers());
  }
  
  @Override
  public List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException
  {
    return definitionsOf(service.readVariableDefinitionsWithHandlers(assets));
  }
  
  /**
   * Keeps the input order and returns an empty list for an empty input.
   */
  private static List<VariableDefinition> definitionsOf(List<VariableDefinitionWithSynchronizationHandler> list)
  {
    List<VariableDefinition> result = new LinkedList<VariableDefinition>();
    for (VariableDefinitionWithSynchronizationHandler each : list)
      result.add(each.getVariableDefinition());
    return result;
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
  
  /**
   * The WMI event is declared by the service when the device is set up.
   */
  @Override
  public List<EventDefinition> readEventDefinitions() throws ContextException, DeviceException
  {
    return new LinkedList<EventDefinition>();
  }
  
  @Override
  public List<EventDefinition> readEventDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException
  {
    return readEventDefinitions();
  }
  
  @Override
  public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException
  {
    return service.readVariableValue(vd, false);
  }
  
  @Override
  public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceSideValue) throws ContextException, DeviceException
  {
    // deviceSideValue is handed to the service together with the new value.
    service.writeVariableValue(vd, value, deviceSideValue);
  }
  
  /**
   * Writes compare the new instances with those the device had, to find what to change.
   */
  @Override
  public boolean isUseDeviceSideValuesCache()
  {
    return true;
  }
  
  @Override
  public void updateVariableModificationTime(String name, Date time) throws ContextException, DeviceException
  {
  }
  
  @Override
  public VariableDefinition discoverVariable(String name, Object helper) throws ContextException, DeviceException
  {
    // Only variables can be discovered; the helper is not used, and function and event discovery
    // return null.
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
    // Forwarded with the parameters table unchanged.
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
    // Zero or one address: the empty set when the primary address is null.
    return address == null ? Collections.<String> emptySet() : Collections.singleton(address);
  }
  
  @Override
  public String getPrimaryAddress()
  {
    // Null before setupDeviceContext has run.
    if (deviceContext == null)
      return null;
    try
    {
      // Reads the address field of the record returned by rec() from the setting, using the
      // context manager's caller controller.
      return deviceContext.getVariable(V_CONNECTION_PROPERTIES, deviceContext.getContextManager().getCallerController()).rec().getString(CommonFieldFormat.VF_ADDRESS);
    }
    catch (ContextException ex)
    {
      // A failing read of the setting gives null, like an unset address, instead of an exception.
      return null;
    }
  }
  
  @Override
  public String getStatus()
  {
    // The outage reason from the service, or null before the service exists.
    return service == null ? null : service.getOutageReason();
  }
  
  @Override
  public List<Expression> getStatusExpressions(CallerController caller)
  {
    return new LinkedList<Expression>();
  }
}
