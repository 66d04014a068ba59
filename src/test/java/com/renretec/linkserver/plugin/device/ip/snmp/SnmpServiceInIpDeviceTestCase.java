/*
 * Abstract base for SNMP tests of the IP host driver against a real device at an address given by
 * the subclass. setUp first builds the driver. It then writes the address and SNMP settings into
 * the context, loads a fixed MIB list and starts synchronization. tearDown stops synchronization
 * and unloads the MIBs. Helpers read variable definitions, optionally limited to the subclass's
 * asset tree and with ping and snmp result definitions added. They also index the definitions by
 * name, read one variable's value through the driver, and change one field of a settings
 * variable's first record. All helpers need the driver and context that setUp creates.
 */
package com.renretec.linkserver.plugin.device.ip.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.ping.PingService;
import com.renretec.linkserver.plugin.device.snmp.SnmpService;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;
import com.renretec.linkserver.tests.DriverTestCase;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class SnmpServiceInIpDeviceTestCase extends DriverTestCase
{
  /**
   * Base SMI and textual-convention modules are listed before the modules that build on them,
   * ending with the Cisco IP SLA module. The list is longer than the one in
   * SnmpServiceInIpHostTests.
   */
  public static void loadMibs()
  {
    MIBDirectory.getMibDirectory().loadMibsFromFiles(new LinkedList<String>()
    {
      {
        add("RFC1155-SMI.mib");
        add("RFC-1212.mib");
        add("RFC1213-MIB.mib");
        add("MSFT-MIB.mib");
        add("SNMPv2-SMI.mib");
        add("SNMPv2-CONF.mib");
        add("SNMPv2-TC.mib");
        add("INET-ADDRESS-MIB.mib");
        add("TCP-MIB.mib");
        add("CISCO-SMI.mib");
        add("IANAifType-MIB.mib");
        add("SNMPv2-MIB.mib");
        add("IF-MIB.mib");
        add("SNMP-FRAMEWORK-MIB.mib");
        add("CISCO-RTTMON-MIB.mib");
      }
    });
  }
  
  
  /**
   * Written into connectionProperties by setConnectionProperties.
   */
  private final String address;
  /**
   * The asset tree that readSnmpDefinitionsAndGetNamedMap passes to readVariableDefinitions when
   * useAssets is true.
   */
  private final List<DeviceAssetDefinition> assets;
  
  public SnmpServiceInIpDeviceTestCase(String address, List<DeviceAssetDefinition> assets) {
    super(ServerTestCase.SetupType.NORMAL);
    
    this.address = address;
    this.assets = assets;
    
    // Sets up console logging at WARN overall, with DEBUG only for the "ag.device.snmp" logger.
    BasicConfigurator.configure();
    Logger.getRootLogger().setLevel(Level.WARN);  
    Logger.getLogger("ag.device.snmp").setLevel(Level.DEBUG);
  }
  
  public void setUp() throws Exception
  {
    super.setUp();
    // The MIB directory is reset before the driver is set up, so MIBs loaded by an earlier test
    // don't carry over. Connection settings and MIBs are in place before synchronization starts.
    MIBDirectory.reset();
    setUpDriver("com.renretec.linkserver.plugin.device.ip");
    setConnectionProperties();
    
    loadMibs();
    
    startSync(true);
  }
  
  public void tearDown() throws DeviceException, DisconnectionException
  {
    // Synchronization stops before the MIBs it may rely on are unloaded.
    stopSync();
    MIBDirectory.getMibDirectory().unloadAll();
  }
  
  public Service getSnmpService()
  {
    return ((IpHostDeviceDriver) getDriver()).getSnmpService();
  }
  
  public String generateNewContactValue(String originalContactValue)
  {
    // Appends one underscore, so "admin" becomes "admin_". The result always differs from the
    // input.
    String newContactValue = originalContactValue + "_";
    
    return newContactValue;
  }
  
  public Map<String, VariableDefinition> readSnmpDefinitionsAndGetNamedMap(boolean addResultDefinitions, boolean useAssets) throws ContextException, DeviceException, DisconnectionException
  {
    // Each result definition is added only when absent. Repeated calls, as in readVariableValue
    // followed by another read, therefore don't add it twice.
    if (addResultDefinitions) {
      if (getContext().getVariableDefinition("ping") == null)
        getContext().addVariableDefinition(PingService.createResultVariableDefinition());
      if (getContext().getVariableDefinition("snmp") == null) {
        getContext().addVariableDefinition(SnmpService.createResultVariableDefinition());
      }
    }
    
    if (useAssets)
    {
      readVariableDefinitions(assets);
    }
    else
    {
      readVariableDefinitions();
    }
    
    // Built from whatever definitions the read just left on the driver.
    return buildVariableDefinitionsByName();
  }
  
  public Map<String, VariableDefinition> buildVariableDefinitionsByName() {
    Map<String, VariableDefinition> definitionsByName = new HashMap<String, VariableDefinition>();
    for (VariableDefinition each : getVariableDefinitions()) {
      // If two definitions share a name, the one iterated later replaces the earlier.
      definitionsByName.put(each.getName(), each);
    }
    return definitionsByName;
  }
  
  public DataTable readVariableValue(String variableName, boolean addResultDefinitions) throws ContextException, DeviceException, DisconnectionException {
    // Always reads with the asset tree, so only variables under the enabled asset groups can be
    // found by name.
    Map<String, VariableDefinition> definitionsByName = readSnmpDefinitionsAndGetNamedMap(addResultDefinitions, true);
    
    DataTable variableTable = getDriver().readVariableValue(definitionsByName.get(variableName));
    return variableTable;
  }
  
  public void setConnectionProperties() throws ContextException {
    // connectionProperties gets a one-element value array holding just the address.
    getContext().setVariable("connectionProperties", getContext().getCallerController(), new Object[] {address});
    
    changeSnmpSetting("writeCommunity", "private");
    changeSnmpSetting("retries", 3);
    changeSnmpSetting("timeout", 500l);
    // Turns off the WMI settings' enabled flag, so only the SNMP settings above change how the
    // device is read.
    changeVariableSetting("wmiSettings", "enabled", false);
  }
  
  public void changeSnmpSetting(String settingName, Object settingValue) throws ContextException {
    changeVariableSetting("snmpSettings", settingName, settingValue);
  }
  
  public void changeVariableSetting(String variableName, String settingName, Object settingValue) throws ContextException {
    // Read-modify-write. The whole variable is read, the named field is changed in its first
    // record, and the table is written back. The value's type must fit the field, as with the long
    // 500l passed for timeout.
    DataTable timeoutVariableTable = getContext().getVariable(variableName, getContext().getCallerController());
    timeoutVariableTable.rec().setValue(settingName, settingValue);
    getContext().setVariable(variableName, getContext().getCallerController(), timeoutVariableTable);
  }
}
