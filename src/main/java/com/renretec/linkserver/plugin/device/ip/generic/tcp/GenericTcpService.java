/*
 * Runs the port checks of one device. Every enabled record of the "tcpSettings" table becomes a
 * result variable named by GenericTcpServiceDefinition.resultVariableName. Reading such a variable
 * maps its name back to the first enabled record with that port and opens a TcpCommunicator to the
 * device address. The settings table is read again on each call, so records enabled, disabled or
 * changed since the definitions were built take effect at the next read. A check that could not
 * run becomes an unsuccessful result with a generic error, and every unsuccessful result is also
 * reported to the service status.
 */
package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Checks the TCP ports listed in the device's "tcpSettings": each enabled port is read as its own
 * result variable ("genericTcp" and the port number), successful when the port accepts a
 * connection.
 */
public class GenericTcpService extends SimpleService
{
  private static final String LOG = "ag.device.ip";
  
  public GenericTcpService(DeviceContext deviceContext, ServiceDefinition serviceDefinition)
  {
    super(deviceContext, serviceDefinition);
  }
  
  /**
   * Enabled while at least one port of the settings is enabled.
   */
  @Override
  public boolean isEnabled()
  {
    // A null enabled field counts as disabled, since Boolean.TRUE.equals only passes a true value;
    // with no records at all the service is disabled.
    for (DataRecord each : getConnectionProperties(getServiceVariableName()))
    {
      if (Boolean.TRUE.equals(each.getBoolean(getEnabledFieldName())))
      {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
  {
    List<VariableDefinitionWithSynchronizationHandler> res = new LinkedList<VariableDefinitionWithSynchronizationHandler>();
    
    for (DataRecord each : getConnectionProperties(getServiceVariableName()))
    {
      // Disabled records get no variable. Two enabled records with the same port give two
      // definitions of the same name, and findSettings serves both from the first of them.
      if (!Boolean.TRUE.equals(each.getBoolean(getEnabledFieldName())))
      {
        continue;
      }
      
      int port = each.getInt(CommonFieldFormat.VF_SETTINGS_PORT);
      // For port 22 the name is "genericTcp22", and the description is the localized "tcpPort"
      // pattern with "22" as its argument. The port is passed as a string so MessageFormat cannot
      // add grouping separators, as it would for 8080.
      VariableDefinition vd = new VariableDefinition(GenericTcpServiceDefinition.resultVariableName(port), GenericTcpServiceDefinition.VFT_RESULT, true, false,
          MessageFormat.format(Lres.get().getString("tcpPort"), Integer.toString(port)), "remote");
      vd.setHelpId("ls_drivers_ip_host_tcp_results");
      res.add(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
    }
    
    return res;
  }
  
  @Override
  public DataTable readVariableValue(VariableDefinition vd, boolean forceRead) throws ContextException, DeviceException, DisconnectionException
  {
    // Null when no enabled record has this variable's port any more, for example after the port
    // was disabled; the caller then gets null and no operation is started.
    DataRecord settings = findSettings(vd.getName());
    
    if (settings == null)
    {
      return null;
    }
    
    status.startOperation("Reading value of " + vd.getName());
    
    DataTable result = getValueIn(settings);
    
    // getValueIn returns null only when the check could not run at all, for example with no
    // address or an invalid port. The fallback is built in the same one-record format as a real
    // result.
    if (result == null)
    {
      result = new DataTable(GenericTcpServiceDefinition.VFT_RESULT);
      result.addRecord().setValue(CommonFieldFormat.VF_RESULT_SUCCESSFUL, false).setValue(CommonFieldFormat.VF_RESULT_ERROR,
          Lres.get().getString("tcpCheckFailed"));
    }
    
    // Covers both a refused or timed-out connection reported by TcpCommunicator and the fallback
    // above; the error text is prefixed with the variable name.
    if (!Boolean.TRUE.equals(result.rec().getBoolean(CommonFieldFormat.VF_RESULT_SUCCESSFUL)))
    {
      status.reportError(vd.getName() + ": " + result.rec().getString(CommonFieldFormat.VF_RESULT_ERROR));
    }
    
    return result;
  }
  
  private DataRecord findSettings(String variableName)
  {
    for (DataRecord each : getConnectionProperties(getServiceVariableName()))
    {
      if (Boolean.TRUE.equals(each.getBoolean(getEnabledFieldName()))
          && GenericTcpServiceDefinition.resultVariableName(each.getInt(CommonFieldFormat.VF_SETTINGS_PORT)).equals(variableName))
      {
        return each;
      }
    }
    return null;
  }
  
  /**
   * Checks the port of one settings record on the device's address. Returns null if the check
   * itself failed (not if the port was closed: that is a result saying so).
   */
  public DataTable getValueIn(DataRecord settings)
  {
    int port = settings.getInt(CommonFieldFormat.VF_SETTINGS_PORT);
    try
    {
      // The record's timeout is passed unchanged and bounds both the connect and each wait for
      // reply bytes. A null data field means nothing is sent.
      TcpCommunicator communicator = createTcpCommunicator(getAddress(), port, settings.getLong(CommonFieldFormat.VF_SETTINGS_TIMEOUT));
      return communicator.sendDataAndGetResponseAsDataTable(settings.getData(GenericTcpServiceDefinition.VF_DATA));
    }
    catch (Exception ex)
    {
      // Any exception, including the DeviceException for a missing address or an
      // IllegalArgumentException for an out-of-range port, is logged and turned into null for
      // readVariableValue.
      Logger.getLogger(LOG).warn("Unable to check TCP port " + port + " of " + getDeviceContextAsString(), ex);
      return null;
    }
  }
  
  /**
   * Subclasses can override this to supply another communicator for the same address, port and
   * timeout.
   */
  protected TcpCommunicator createTcpCommunicator(String address, int port, long timeout)
  {
    return new TcpCommunicator(address, port, timeout);
  }
  
  @Override
  protected String getEnabledFieldName()
  {
    return CommonFieldFormat.VF_SETTINGS_ENABLED;
  }
  
  @Override
  protected String getServiceVariableName()
  {
    return GenericTcpServiceDefinition.V_SETTINGS;
  }
  
  @Override
  protected String getLog()
  {
    return LOG;
  }
}
