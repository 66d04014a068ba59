/*
 * Describes the WMI service to the device framework: its name, the device variable that holds its
 * settings, the result variable, and how a WmiService is built for a device context. The
 * two-argument constructor picks the settings variable name and whether the service is alone in
 * its device. That flag is passed to every created WmiService and is also the default of the
 * settings' enabled field. createSettingsFormat is static, so the same settings layout can also be
 * built with the address field in front. All discovery hooks return null.
 */
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.CommonFieldFormat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The WMI service: reads the classes, instances and methods of a host over DCOM. Its
 * settings (enabled flag, credentials, namespace, timeout and view of the classes) are one
 * variable of the device; the host's address is the "address" field of the device's connection
 * properties.
 */
public class WmiServiceDefinition extends AbstractServiceDefinition<WmiService>
{
  public static final String NAME = "wmi";
  
  public static final String V_WMI_SETTINGS = "wmiSettings";
  
  public static final String VF_DOMAIN = "domain";
  public static final String VF_USERNAME = "username";
  public static final String VF_PASSWORD = "password";
  public static final String VF_NAMESPACE = "namespace";
  public static final String VF_TIMEOUT = "timeout";
  public static final String VF_ASSET_VIEW = "assetView";
  
  /**
   * The doubled backslash is a Java escape, so the namespace at run time is root, one backslash,
   * cimv2.
   */
  public static final String DEFAULT_NAMESPACE = "root\\cimv2";
  
  /**
   * Default of the timeout field built in createSettingsFormat.
   */
  public static final int DEFAULT_TIMEOUT = 10000;
  
  /**
   * Integer keys of the assetView selection values; the flat view is the field's default.
   */
  public static final int ASSET_VIEW_FLAT = 0;
  public static final int ASSET_VIEW_TREE = 1;
  
  private final String settingsVariableName;
  
  /**
   * Passed to every WmiService this definition creates and used as enabledByDefault, so a lone WMI
   * driver's settings start enabled.
   */
  private final boolean alone;
  
  /**
   * The service beside others in a device, with settings of its own ("wmiSettings").
   */
  public WmiServiceDefinition()
  {
    // Not alone, so the enabled field of these settings defaults to false.
    this(V_WMI_SETTINGS, false);
  }
  
  /**
   * @param aSettingsVariableName
   *          the device variable holding the settings
   * @param isAlone
   *          true if the service is the only one of its device (the WMI driver)
   */
  public WmiServiceDefinition(String aSettingsVariableName, boolean isAlone)
  {
    super(NAME, Lres.get().getString("wmiService"));
    settingsVariableName = aSettingsVariableName;
    alone = isAlone;
  }
  
  @Override
  public String getSettingsVariableName()
  {
    return settingsVariableName;
  }
  
  @Override
  public String getResultVariableName()
  {
    // The result variable is always the one WmiService defines, whatever name the settings
    // variable was given.
    return WmiService.RESULT_VARIABLE_DEFINITION.getName();
  }
  
  @Override
  public WmiService createService(DeviceContext aDeviceContext)
  {
    return new WmiService(aDeviceContext, this, alone);
  }
  
  @Override
  public VariableDefinition createSettingsVariableDefinition()
  {
    // Passes false for withAddress and the alone flag for enabledByDefault, so this variable never
    // carries the address field.
    VariableDefinition vd = new VariableDefinition(settingsVariableName, createSettingsFormat(false, alone), true, true, Lres.get().getString("wmiSettings"), "access");
    // Only manager permissions may write these settings, which include the password field.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }
  
  /**
   * The settings, one record; with the host's address first if asked (when the settings are the
   * device's connection properties). Beside other services of a device, WMI starts disabled, so
   * that hosts are not asked for DCOM unless the user wants it.
   */
  public static TableFormat createSettingsFormat(boolean withAddress, boolean enabledByDefault)
  {
    // One record at least and at most, matching the single record the settings hold.
    TableFormat format = new TableFormat(1, 1);
    
    // When present, the address is the first field, ahead of the enabled flag.
    if (withAddress)
      format.addField(FieldFormat.create("<" + CommonFieldFormat.VF_ADDRESS + "><S><D=" + Lres.get().getString("address") + ">"));
    
    // The default is enabledByDefault: true for a lone WMI driver, false beside other services.
    format.addField(CommonFieldFormat.enabled(CommonFieldFormat.VF_SETTINGS_ENABLED, Lres.get().getString("enabled"), enabledByDefault));
    // DCOM sessions take no null credentials: empty ones are the defaults
    format.addField(FieldFormat.create(VF_DOMAIN, FieldFormat.STRING_FIELD, Lres.get().getString("domain"), ""));
    format.addField(FieldFormat.create(VF_USERNAME, FieldFormat.STRING_FIELD, Lres.get().getString("username"), ""));
    format.addField(CommonFieldFormat.password(VF_PASSWORD, Lres.get().getString("password")).setDefault(""));
    format.addField(FieldFormat.create(VF_NAMESPACE, FieldFormat.STRING_FIELD, Lres.get().getString("namespace"), DEFAULT_NAMESPACE));
    // Uses DEFAULT_TIMEOUT as the default and CommonFieldFormat.MIN_TIMEOUT_MILLIS as the further
    // argument.
    format.addField(CommonFieldFormat.timeout(VF_TIMEOUT, Lres.get().getString("timeout"), DEFAULT_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));
    
    // LinkedHashMap keeps the flat view listed before the tree view in the selection list.
    Map<Object, String> views = new LinkedHashMap<>();
    views.put(ASSET_VIEW_FLAT, Lres.get().getString("assetViewFlat"));
    views.put(ASSET_VIEW_TREE, Lres.get().getString("assetViewTree"));
    // Integer field limited to the two view keys, starting at ASSET_VIEW_FLAT.
    format.addField(FieldFormat.create(VF_ASSET_VIEW, FieldFormat.INTEGER_FIELD, Lres.get().getString("assetView"), ASSET_VIEW_FLAT).setSelectionValues(views));
    
    return format;
  }
  
  /**
   * WMI is not looked for by discovery.
   */
  @Override
  public DataTable createDefaultDiscoverySettingsTable()
  {
    return null;
  }
  
  @Override
  public String getDefaultDiscoverySettingsVariableName()
  {
    return null;
  }
  
  @Override
  public TableFormat getDefaultDiscoverySettingsVariableFormat()
  {
    return null;
  }
  
  @Override
  public String getDefaultDiscoverySettingsVariableDescription()
  {
    return null;
  }
}
