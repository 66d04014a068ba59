/*
 * Supplies the single "ping" result variable of an IP host device and fills it through one
 * PingFunction that lives as long as this service. Each read passes the device context and the
 * current ping settings to that function. Its kept history is dropped whenever the ping settings
 * or the connection properties change. A failed ping run is reported through handleException and
 * still yields a result marked unsuccessful with full packet loss, so readers always get a value.
 */
package com.renretec.linkserver.plugin.device.ip.ping;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.util.ping.PingHelper;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

/**
 * Monitors a host by pinging it once on each reading of the "ping" variable. The variable shows
 * the statistics over the last requests (as many as the "requestCount" setting); the host counts
 * as answering if one of the last "offlineCriterion" requests got a reply.
 */
public class PingService extends SimpleService
{
  public static final String V_PING = "ping";
  
  private static final String LOG = "ag.device.ip";
  
  /**
   * Keeps the window of recent requests between readings.
   */
  private final PingFunction pinger = new PingFunction();
  
  public PingService(DeviceContext deviceContext, ServiceDefinition serviceDefinition)
  {
    super(deviceContext, serviceDefinition);
  }
  
  /**
   * Static, so the definition can be built without a service instance;
   * readVariableDefinitionsWithHandlers uses it for the one variable.
   */
  public static VariableDefinition createResultVariableDefinition()
  {
    VariableDefinition vd = new VariableDefinition(V_PING, PingHelper.VFT_PING, true, false, Lres.get().getString("ping"), "remote");
    vd.setHelpId("ls_drivers_ip_host_ping_results");
    return vd;
  }
  
  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
  {
    // A disabled service publishes no variable.
    if (!isEnabled())
    {
      return Collections.emptyList();
    }
    
    return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(createResultVariableDefinition(), createSynchronizationHandler()));
  }
  
  @Override
  public DataTable readVariableValue(VariableDefinition vd, boolean forceRead) throws ContextException, DeviceException, DisconnectionException
  {
    // Other variable names are not served by this service and get null.
    if (!V_PING.equals(vd.getName()))
    {
      return null;
    }
    
    status.startOperation("Reading value of " + vd.getName());
    
    // The settings are read on each call, so changed values apply from the next reading.
    DataTable settings = getConnectionProperties(getServiceVariableName());
    
    DataTable result;
    try
    {
      result = pinger.execute(getDeviceContext(), settings);
    }
    catch (Exception ex)
    {
      // The localized message gets the exception's message as its argument. The early return means
      // only this error is reported for the reading, not the no-reply error below as well.
      handleException(MessageFormat.format(Lres.get().getString("pingError"), ex.getMessage()), ex);
      result = new DataTable(PingHelper.VFT_PING, true);
      result.rec().setValue(PingHelper.VF_RESULT_SUCCESSFUL, false);
      // Full loss makes the failed run read like a host that never answered.
      result.rec().setValue(PingHelper.PACKET_LOSS_FIELD, 100f);
      return result;
    }
    
    // An error is reported only for an unsuccessful result; the table is returned either way.
    if (!result.rec().getBoolean(PingHelper.VF_RESULT_SUCCESSFUL))
    {
      status.reportError(Lres.get().getString("pingNoReply"));
    }
    
    return result;
  }
  
  @Override
  public void accessSettingUpdated(String name)
  {
    // New settings or a new address start a new window of requests
    if (getServiceVariableName().equals(name) || "connectionProperties".equals(name))
    {
      pinger.clearCache();
    }
  }
  
  @Override
  protected String getEnabledFieldName()
  {
    return PingHelper.ENABLED_FIELD;
  }
  
  @Override
  protected String getServiceVariableName()
  {
    return PingServiceDefinition.V_PING_SETTINGS;
  }
  
  @Override
  protected String getLog()
  {
    return LOG;
  }
}
