/*
 * Describes the generic TCP service to the device framework. It defines the formats of the
 * settings, result and discovery tables, the name of each per-port result variable, and how a
 * GenericTcpService or a discovery service instance is created for a device. The formats are built
 * once in the static block and shared by the service, TcpCommunicator and discovery. Discovery
 * works from a port-only settings table and returns the open ports as full settings records, which
 * setEnabledInContext then writes into the device's "tcpSettings" variable.
 */
package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.Map;

/**
 * Generic TCP service: checks TCP ports of a host. The "tcpSettings" variable holds one record per
 * port (port, timeout, optional data to send); each enabled port gets a result variable named
 * "genericTcp" followed by the port number.
 */
public class GenericTcpServiceDefinition extends AbstractServiceDefinition
{
  public static final String SERVICE_ID = "genericTcp";
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("genericTcp");
  
  public static final String V_SETTINGS = "tcpSettings";
  
  public static final String VF_DATA = "data";
  
  /**
   * Field of the discovery result record holding the ports found open.
   */
  public static final String VF_DISCOVERED_PORTS = "ports";
  
  /**
   * Default of the port field of both settings formats.
   */
  private static final int DEFAULT_PORT = 80;
  
  /**
   * Ports to look for in discovery (one record a port).
   */
  public static final TableFormat VFT_SETTINGS_SHORT = new TableFormat(0, Integer.MAX_VALUE);
  
  public static final TableFormat VFT_SETTINGS;
  
  public static final TableFormat VFT_RESULT = new TableFormat(1, 1);
  
  /**
   * What discovery found on a host: the settings of the ports that accepted a connection.
   */
  public static final TableFormat VFT_DISCOVERY_RESULT = new TableFormat(1, 1);
  
  /**
   * Order matters here: the port field is added before cloning and the other fields after it.
   * VFT_SETTINGS_SHORT thus keeps only the port, while VFT_SETTINGS ends up with enabled (inserted
   * at index 0), port, timeout and data, in that order.
   */
  static
  {
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.port(CommonFieldFormat.VF_SETTINGS_PORT, Cres.get().getString("port"), DEFAULT_PORT));
    
    VFT_SETTINGS = VFT_SETTINGS_SHORT.clone();
    VFT_SETTINGS.addField(CommonFieldFormat.enabled(CommonFieldFormat.VF_SETTINGS_ENABLED, Cres.get().getString("enabled"), true), 0);
    VFT_SETTINGS.addField(CommonFieldFormat.timeout(CommonFieldFormat.VF_SETTINGS_TIMEOUT, Cres.get().getString("timeout"), CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT,
        CommonFieldFormat.MIN_TIMEOUT_MILLIS));
    VFT_SETTINGS.addField(FieldFormat.create("<" + VF_DATA + "><A><F=N><D=" + Lres.get().getString("tcpDataToSend") + ">"));
    
    VFT_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
    // Nullable because TcpCommunicator sets the connection time only after the connect succeeds,
    // so a failed check leaves it empty.
    VFT_RESULT.addField(CommonFieldFormat.time(CommonFieldFormat.VF_RESULT_TIME, Lres.get().getString("tcpConnectionTime")).setNullable(true));
    VFT_RESULT.addField(FieldFormat.create("<" + CommonFieldFormat.VF_SETTINGS_REPLY + "><S><F=N><D=" + Lres.get().getString("tcpReply") + ">"));
    VFT_RESULT.addField(CommonFieldFormat.error(CommonFieldFormat.VF_RESULT_ERROR, Lres.get().getString("error")));
    
    // The default is an empty table in the full settings format, so a discovery result with no
    // open ports still carries a table setEnabledInContext can copy from.
    VFT_DISCOVERY_RESULT.addField(FieldFormat.create("<" + VF_DISCOVERED_PORTS + "><T><D=" + Lres.get().getString("tcpPorts") + ">").setDefault(
        new DataTable(VFT_SETTINGS)));
  }
  
  public GenericTcpServiceDefinition()
  {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }
  
  /**
   * Port 443 gives "genericTcp443". GenericTcpService uses this both to name its variables and to
   * find a record back by name, so the two uses always agree.
   */
  public static String resultVariableName(int port)
  {
    return SERVICE_ID + port;
  }
  
  @Override
  public VariableDefinition createSettingsVariableDefinition()
  {
    VariableDefinition vd = new VariableDefinition(V_SETTINGS, VFT_SETTINGS, true, true, Lres.get().getString(V_SETTINGS), "access");
    vd.setHelpId("ls_drivers_ip_host_tcp_settings");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }
  
  @Override
  public String getSettingsVariableName()
  {
    return V_SETTINGS;
  }
  
  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
  {
    // One entry keyed by SERVICE_ID; the option values are passed through as they stand.
    return Collections.singletonMap(SERVICE_ID, new SettingSynchronizationOptions(null, Long.valueOf(60000), 0));
  }
  
  @Override
  public Service createService(DeviceContext deviceContext)
  {
    return new GenericTcpService(deviceContext, this);
  }
  
  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider)
  {
    // The discovery definition gets the table from getOrCreateDefaultDiscoverySettingsTable and
    // the common service timeout.
    return new DiscoverableIpServiceDefinition(discoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, getOrCreateDefaultDiscoverySettingsTable(discoveryProvider),
        CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT, 1)
    {
      @Override
      public DiscoverableService createServiceInstance()
      {
        // Every call builds a new GenericTcpDiscoverableService from the current connection
        // options.
        return new GenericTcpDiscoverableService(getConnectionOptions());
      }
    };
  }
  
  /**
   * Options found by discovery (a record with the open ports) replace the ports of the device;
   * other options fill the first port's record.
   */
  @Override
  public void setEnabledInContext(boolean enabledFlag, DeviceContext deviceContext, DataTable serviceOptions, CallerController callerController)
      throws ContextException
  {
    // The device's current settings; they are replaced or updated below, then written back whole.
    DataTable settings = deviceContext.getVariable(V_SETTINGS, callerController);
    
    // A discovery result is recognised by its format having the ports field. Its records then
    // replace all existing settings, so ports configured by hand are dropped.
    if (serviceOptions != null && serviceOptions.getRecordCount() > 0 && serviceOptions.getFormat().hasField(VF_DISCOVERED_PORTS))
    {
      DataTable ports = serviceOptions.rec().getDataTable(VF_DISCOVERED_PORTS);
      settings = new DataTable(VFT_SETTINGS);
      // A null ports table leaves the new settings empty.
      if (ports != null)
      {
        for (DataRecord each : ports)
        {
          DataRecord rec = settings.addRecord();
          // Each discovered port becomes one record of the new table.
          DataTableReplication.copyRecord(each, rec);
        }
      }
    }
    else if (serviceOptions != null && serviceOptions.getRecordCount() > 0 && settings.getRecordCount() > 0)
    {
      DataTableReplication.copyRecord(serviceOptions.rec(), settings.rec());
    }
    
    // The flag is applied after the records are built or copied, so it also reaches the records
    // discovery just added.
    setEnabledField(enabledFlag, settings);
    deviceContext.setVariable(V_SETTINGS, callerController, settings);
  }
  
  @Override
  public DataTable createDefaultDiscoverySettingsTable()
  {
    // Uses the port-only format, since discovery needs no enabled, timeout or data fields.
    DataTable table = new DataTable(VFT_SETTINGS_SHORT);
    // Eight records, one per listed port, in this order.
    for (int port : new int[] { 21, 22, 23, 25, 80, 110, 143, 443 })
    {
      table.addRecord().setValue(CommonFieldFormat.VF_SETTINGS_PORT, port);
    }
    return table;
  }
  
  @Override
  public String getDefaultDiscoverySettingsVariableName()
  {
    return "tcpDiscoverySettings";
  }
  
  @Override
  public TableFormat getDefaultDiscoverySettingsVariableFormat()
  {
    return VFT_SETTINGS_SHORT;
  }
  
  @Override
  public String getDefaultDiscoverySettingsVariableDescription()
  {
    return Lres.get().getString(V_SETTINGS);
  }
}
