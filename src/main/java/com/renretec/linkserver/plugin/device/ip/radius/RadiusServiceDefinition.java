/*
 * Defines the RADIUS service for IP host devices and the settings it uses. The static block loads
 * the RADIUS attribute dictionary, then builds two table formats. The short format holds port,
 * user name, password and secret, and serves discovery. The full format adds a timeout and a
 * leading enabled flag and is limited to one record. Instances of the class create the settings
 * variable from the full format, the per-device Service, and a discoverable-service definition
 * built on the short-format discovery table.
 */
package com.renretec.linkserver.plugin.device.ip.radius;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.Map;

public class RadiusServiceDefinition extends AbstractServiceDefinition
{
  public static final String SERVICE_ID = "radius";
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("radius");
  
  /**
   * At least one record and no upper record limit. The short format is both the discovery settings
   * format and the base that VFT_SETTINGS is cloned from.
   */
  public static TableFormat VFT_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
  /**
   * Assigned only in the static block, after the short format has its four shared fields.
   */
  public static TableFormat VFT_SETTINGS;
  
  public static final String V_RADIUS = "radius";
  
  public static final String V_SETTINGS = "radiusSettings";
  
  public static final String VF_SETTINGS_SECRET = "radiusSecret";
  
  public static final String VF_SETTINGS_AUTHENTICATION_PORT = "authenticationPort";
  
  /**
   * 1812 is the standard RADIUS authentication port, used as the port field's default.
   */
  private static final int DEFAULT_AUTHENTICATION_PORT = 1812;
  
  static {
    // The RADIUS client of the service and of its discovery needs the attribute dictionary
    RadiusDictionary.load();
    
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.port(VF_SETTINGS_AUTHENTICATION_PORT, Lres.get().getString("authenticationPort"), DEFAULT_AUTHENTICATION_PORT));
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.userName("userName", Cres.get().getString("username")));
    VFT_SETTINGS_SHORT.addField(CommonFieldFormat.password("password", Cres.get().getString("password")));
    VFT_SETTINGS_SHORT.addField(FieldFormat.create(VF_SETTINGS_SECRET, 'S', Lres.get().getString("radiusSecret"), ""));
    
    // The clone is taken after the four shared fields are added. The timeout and enabled fields
    // added below therefore go only into the full format, and the discovery format stays without
    // them.
    VFT_SETTINGS = VFT_SETTINGS_SHORT.clone();
    VFT_SETTINGS.addField(CommonFieldFormat.timeout("timeout", Cres.get().getString("timeout"), CommonFieldFormat.DEFAULT_SERVICE_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));
    // The device settings variable is a single record, unlike the short format, which allows many.
    VFT_SETTINGS.setMaxRecords(1);
    
    // Index 0 puts the enabled flag ahead of the fields copied from the short format.
    VFT_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);
    // The binding target names the authentication port field's enabled property, and the
    // expression reads the enabled field. The port therefore becomes editable or not as the
    // service's enabled flag changes.
    VFT_SETTINGS.addBinding(VF_SETTINGS_AUTHENTICATION_PORT + "#" + "enabled", "{" + "enabled" + "}");
  }
  
  public RadiusServiceDefinition()
  {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }
  
  public VariableDefinition createSettingsVariableDefinition()
  {
    // The name literal must stay equal to getSettingsVariableName. Write access is narrowed to
    // manager permissions just below.
    VariableDefinition vd = new VariableDefinition("radiusSettings", VFT_SETTINGS, true, true, Lres.get().getString(V_SETTINGS), "access");
    vd.setHelpId("ls_drivers_ip_host_radius_settings");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    
    return vd;
  }
  
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
  {
    // The single entry is keyed by the service id "radius". 31536000000 ms works out to 365 days
    // and 600000 ms to 10 minutes.
    return Collections.singletonMap(SERVICE_ID, new SettingSynchronizationOptions(Long.valueOf(31536000000L), Long.valueOf(600000L), 0));
  }
  
  public Service createService(DeviceContext deviceContext)
  {
    return new RadiusService(deviceContext, this);
  }
  
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider)
  {
    // Takes the provider's discovery settings table, existing or newly created, which is in the
    // short format.
    return RadiusDiscoverableService.getDiscoverableServiceDescription(discoveryProvider, getOrCreateDefaultDiscoverySettingsTable(discoveryProvider), 1000);
  }
  
  public String getSettingsVariableName()
  {
    return "radiusSettings";
  }
  
  public DataTable createDefaultDiscoverySettingsTable()
  {
    // A fresh table in the short format, created with a record count of 1, whose defaults include
    // port 1812 and an empty secret.
    return new DataTable(VFT_SETTINGS_SHORT, 1);
  }
  
  public String getDefaultDiscoverySettingsVariableDescription()
  {
    return Lres.get().getString("radiusSettings");
  }
  
  public TableFormat getDefaultDiscoverySettingsVariableFormat()
  {
    return VFT_SETTINGS_SHORT;
  }
  
  public String getDefaultDiscoverySettingsVariableName()
  {
    // Distinct from "radiusSettings", so the discovery settings and the per-device settings live
    // in separate variables.
    return "radiusDiscoverySettings";
  }
  
  public String getResultVariableName()
  {
    // Same string as V_RADIUS.
    return "radius";
  }
}
