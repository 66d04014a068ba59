/*
 * Describes the SNMP service of a device: the formats of its settings, result and trap event, its
 * default synchronization, and the creation of SnmpService instances. Two settings formats are
 * built from one list of fields, differing only in the default of "enabled". The instance chooses
 * between them through its alone flag. createService first adds the "existingVars" variable and
 * the "trap" event to the device when missing, then builds the service.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.CommonFieldFormat;

import java.util.Collections;
import java.util.Map;

/**
 * The SNMP service: its settings variable "snmpSettings" (agent port, version, communities or
 * SNMPv3 user, transport, timeout and retries, what to read) and its result variable "snmp". An
 * SNMP device runs it alone (enabled by default); an IP host runs it beside its other services
 * (off until switched on).
 */
public class SnmpServiceDefinition extends AbstractServiceDefinition<SnmpService>
{
  public static final String SERVICE_ID = "snmp";
  
  public static final String V_SETTINGS = "snmpSettings";
  public static final String V_RESULT = "snmp";
  /**
   * Name of the device variable listing the SNMP variables found, added by createService.
   */
  public static final String V_EXISTING_VARIABLES = "existingVars";
  
  /**
   * Name of the device event for received traps, added by createService with format EFT_TRAP.
   */
  public static final String E_TRAP = "trap";
  
  public static final String VF_ENABLED = CommonFieldFormat.VF_SETTINGS_ENABLED;
  public static final String VF_PORT = "port";
  public static final String VF_VERSION = "snmpVersion";
  public static final String VF_COMMUNITY = "community";
  public static final String VF_WRITE_COMMUNITY = "writeCommunity";
  public static final String VF_PROTOCOL = "protocol";
  public static final String VF_TIMEOUT = "timeout";
  public static final String VF_RETRIES = "retries";
  public static final String VF_INITIAL_OID = "initialOid";
  /**
   * Whether polling goes by MIB groups; defaults to true in the settings format.
   */
  public static final String VF_USE_MIB_GROUPS = "useMibGroups";
  public static final String VF_GROUPING = "snmpGrouping";
  public static final String VF_SECURITY_NAME = "securityName";
  public static final String VF_AUTH_PROTOCOL = "authProtocol";
  public static final String VF_AUTH_PASSWORD = "authPassword";
  public static final String VF_PRIV_PROTOCOL = "privProtocol";
  public static final String VF_PRIV_PASSWORD = "privPassword";
  public static final String VF_CONTEXT_NAME = "contextName";
  
  public static final int DEFAULT_PORT = 161;
  /**
   * Milliseconds, the same default SnmpDeviceProxy uses when the timeout setting is absent.
   */
  public static final int DEFAULT_TIMEOUT = 3000;
  
  /**
   * Variable groups: by MIB module, by parent node, or all in one group.
   */
  public static final int GROUPING_BY_MIB = 0;
  public static final int GROUPING_BY_PARENT = 1;
  public static final int GROUPING_NONE = 2;
  
  /**
   * Single-row table format with a success flag and an error field.
   */
  public static final TableFormat VFT_RESULT = new TableFormat(1, 1);
  public static final TableFormat VFT_SETTINGS = new TableFormat(1, 1);
  
  /**
   * The settings of a device running the service alone: enabled by default.
   */
  public static final TableFormat VFT_SETTINGS_ALONE;
  
  /**
   * A trap or inform received (see {@link SnmpTrapReceiver}).
   */
  public static final TableFormat EFT_TRAP = new TableFormat(1, 1);
  
  static
  {
    // Every trap field is nullable, so a row can leave empty what its kind of trap lacks;
    // enterprise and the generic and specific trap numbers exist only in SNMPv1 traps.
    EFT_TRAP.addField(FieldFormat.create("<version><S><F=N><D=" + Lres.get().getString("trapVersion") + ">"));
    EFT_TRAP.addField(FieldFormat.create("<type><S><F=N><D=" + Lres.get().getString("trapType") + ">"));
    EFT_TRAP.addField(FieldFormat.create("<agentAddress><S><F=N><D=" + Lres.get().getString("trapAgentAddress") + ">"));
    EFT_TRAP.addField(FieldFormat.create("<oid><S><F=N><D=" + Lres.get().getString("trapOid") + ">"));
    EFT_TRAP.addField(FieldFormat.create("<enterprise><S><F=N><D=" + Lres.get().getString("trapEnterprise") + ">"));
    EFT_TRAP.addField(FieldFormat.create("<genericTrap><I><F=N><D=" + Lres.get().getString("trapGenericTrap") + ">"));
    EFT_TRAP.addField(FieldFormat.create("<specificTrap><I><F=N><D=" + Lres.get().getString("trapSpecificTrap") + ">"));
    EFT_TRAP.addField(FieldFormat.create("<timestamp><L><F=N><D=" + Lres.get().getString("trapTimestamp") + ">"));
    EFT_TRAP.addField(FieldFormat.create("<engineID><S><F=N><D=" + Lres.get().getString("trapEngineId") + ">"));
    // The variable bindings form a nested table in SnmpUtils.BINDINGS_TABLE_FORMAT, empty by
    // default.
    EFT_TRAP.addField(FieldFormat.create("variableBindings", FieldFormat.TABLE_FIELD, Lres.get().getString("trapVariableBindings"), new DataTable(SnmpUtils.BINDINGS_TABLE_FORMAT)));
    
    VFT_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
    VFT_RESULT.addField(CommonFieldFormat.error(CommonFieldFormat.VF_RESULT_ERROR, Cres.get().getString("error")));
    
    VFT_SETTINGS.addField(CommonFieldFormat.port(VF_PORT, Lres.get().getString("port"), DEFAULT_PORT));
    VFT_SETTINGS.addField(FieldFormat.create("<" + VF_VERSION + "><I><A=1><D=" + Lres.get().getString("snmpVersion") + ">").setSelectionValues(SnmpConstants.SNMP_VERSIONS));
    VFT_SETTINGS.addField(FieldFormat.create("<" + VF_COMMUNITY + "><S><A=public><D=" + Lres.get().getString("community") + ">"));
    VFT_SETTINGS.addField(FieldFormat.create("<" + VF_WRITE_COMMUNITY + "><S><A=private><D=" + Lres.get().getString("writeCommunity") + ">"));
    VFT_SETTINGS.addField(FieldFormat.create("<" + VF_PROTOCOL + "><I><A=0><D=" + Lres.get().getString("protocol") + ">").setSelectionValues(SnmpConstants.PROTOCOLS));
    VFT_SETTINGS.addField(CommonFieldFormat.timeout(VF_TIMEOUT, Cres.get().getString("timeout"), DEFAULT_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS));
    VFT_SETTINGS.addField(FieldFormat.create("<" + VF_RETRIES + "><I><A=1><D=" + Lres.get().getString("retries") + ">"));
    // Defaults to 1.3.6, the same start SnmpDeviceProxy.walk uses when no initial OID is given.
    VFT_SETTINGS.addField(FieldFormat.create("<" + VF_INITIAL_OID + "><S><A=1.3.6><D=" + Lres.get().getString("initialOid") + ">"));
    VFT_SETTINGS.addField(FieldFormat.create("<" + VF_USE_MIB_GROUPS + "><B><A=1><D=" + Lres.get().getString("useMibGroups") + ">"));
    VFT_SETTINGS.addField(FieldFormat.create("<" + VF_GROUPING + "><I><A=0><D=" + Lres.get().getString("snmpGrouping") + ">").addSelectionValue(GROUPING_BY_MIB, Lres.get().getString("groupingByMib"))
        .addSelectionValue(GROUPING_BY_PARENT, Lres.get().getString("groupingByParent")).addSelectionValue(GROUPING_NONE, Lres.get().getString("groupingNone")));
    VFT_SETTINGS.addField(FieldFormat.create("<" + VF_SECURITY_NAME + "><S><A=><D=" + Lres.get().getString("securityName") + ">"));
    VFT_SETTINGS.addField(FieldFormat.create("<" + VF_AUTH_PROTOCOL + "><I><A=0><D=" + Lres.get().getString("authProtocol") + ">").setSelectionValues(SnmpConstants.AUTH_PROTOCOLS));
    // The passwords are string fields shown with the password editor.
    VFT_SETTINGS.addField(FieldFormat.create("<" + VF_AUTH_PASSWORD + "><S><A=><E=password><D=" + Lres.get().getString("authPassword") + ">"));
    VFT_SETTINGS.addField(FieldFormat.create("<" + VF_PRIV_PROTOCOL + "><I><A=0><D=" + Lres.get().getString("privProtocol") + ">").setSelectionValues(SnmpConstants.PRIV_PROTOCOLS));
    VFT_SETTINGS.addField(FieldFormat.create("<" + VF_PRIV_PASSWORD + "><S><A=><E=password><D=" + Lres.get().getString("privPassword") + ">"));
    VFT_SETTINGS.addField(FieldFormat.create("<" + VF_CONTEXT_NAME + "><S><A=><D=" + Lres.get().getString("contextName") + ">"));
    
    // The clone is taken before "enabled" is added to VFT_SETTINGS, so each format gets exactly
    // one enabled field. Cloning after would give the alone format two.
    VFT_SETTINGS_ALONE = VFT_SETTINGS.clone();
    // Inserted at index 0 so "enabled" comes first, defaulting to true for a device running SNMP
    // alone.
    VFT_SETTINGS_ALONE.addField(CommonFieldFormat.enabled(VF_ENABLED, Cres.get().getString("enabled"), true), 0);
    
    // The shared format's "enabled" defaults to false, so the service stays off on an IP host
    // until switched on.
    VFT_SETTINGS.addField(CommonFieldFormat.enabled(VF_ENABLED, Cres.get().getString("enabled"), false), 0);
  }
  
  /**
   * Chooses between VFT_SETTINGS_ALONE and VFT_SETTINGS and is passed on to every SnmpService
   * created.
   */
  private final boolean alone;
  
  public SnmpServiceDefinition()
  {
    // The no-argument form builds the IP host variant, with the service disabled by default.
    this(false);
  }
  
  /**
   * @param alone
   *          true for the service of an SNMP device, its only service
   */
  public SnmpServiceDefinition(boolean alone)
  {
    super(SERVICE_ID, Lres.get().getString("snmp"));
    this.alone = alone;
  }
  
  @Override
  public VariableDefinition createSettingsVariableDefinition()
  {
    // The settings variable is readable and writable, placed in the "access" group, and only
    // manager permissions may write it.
    VariableDefinition vd = new VariableDefinition(V_SETTINGS, alone ? VFT_SETTINGS_ALONE : VFT_SETTINGS, true, true, Lres.get().getString("snmpSettings"), "access");
    vd.setHelpId("ls_drivers_snmp_settings");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }
  
  @Override
  public String getSettingsVariableName()
  {
    return V_SETTINGS;
  }
  
  @Override
  public String getResultVariableName()
  {
    return V_RESULT;
  }
  
  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions()
  {
    // One entry keyed by the service id, with a synchronization period of 60000 ms, one minute.
    return Collections.singletonMap(SERVICE_ID, new SettingSynchronizationOptions(null, Long.valueOf(60000), 0));
  }
  
  /**
   * Adds the device parts the service relies on, unless there: the list of SNMP variables found
   * ("existingVars") and the "trap" event that the trap receiver fires on the device.
   */
  @Override
  public SnmpService createService(DeviceContext deviceContext)
  {
    // Definitions are added only when absent, so repeated calls for one device add nothing twice,
    // while each call still builds a new SnmpService.
    if (deviceContext.getVariableDefinition(V_EXISTING_VARIABLES) == null)
    {
      VariableDefinition vd = new VariableDefinition(V_EXISTING_VARIABLES, AggreGatedSnmpEntity.VFT_EXISTING_VARIABLES, true, true, Lres.get().getString("existingVars"));
      deviceContext.addVariableDefinition(vd);
    }
    if (deviceContext.getEventDefinition(E_TRAP) == null)
    {
      deviceContext.addEventDefinition(new EventDefinition(E_TRAP, EFT_TRAP, Lres.get().getString("trap"), "remote"));
    }
    return new SnmpService(deviceContext, this, alone);
  }
  
  @Override
  public DataTable createDefaultDiscoverySettingsTable()
  {
    // The discovery default is one row of the IP host format, so "enabled" starts false there as
    // well.
    return new DataTable(VFT_SETTINGS, 1);
  }
  
  @Override
  public String getDefaultDiscoverySettingsVariableName()
  {
    return null;
  }
  
  @Override
  public TableFormat getDefaultDiscoverySettingsVariableFormat()
  {
    return VFT_SETTINGS;
  }
  
  @Override
  public String getDefaultDiscoverySettingsVariableDescription()
  {
    return Lres.get().getString("snmpSettings");
  }
}
