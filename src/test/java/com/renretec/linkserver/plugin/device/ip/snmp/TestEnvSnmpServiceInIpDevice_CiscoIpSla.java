/*
 * Live tests of SNMP table writes on a device exposing the Cisco IP SLA MIB, built on the base
 * class's setup and read helpers. The asset tree given to the base class is one enabled "snmp"
 * group holding enabled RFC1213-MIB and CISCO-RTTMON-MIB groups. Each write test reads a table,
 * edits a clone and writes it through the driver. It then stops and restarts synchronization and
 * reads the table again to compare. Tests that add monitor rows do so through IpSlaTestResource
 * and remove them with it at the end. findRecordIn finds rows by their rttMonCtrlAdminIndex value.
 */
package com.renretec.linkserver.plugin.device.ip.snmp;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.snmp.IpSlaTestResource;
import com.renretec.linkserver.plugin.device.snmp.SnmpServiceDefinition;

import java.util.LinkedList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestEnvSnmpServiceInIpDevice_CiscoIpSla extends SnmpServiceInIpDeviceTestCase
{
  private static final String SNMP_DEVICE_ADDRESS = "192.168.75.11";
  
  public TestEnvSnmpServiceInIpDevice_CiscoIpSla() {
    // The asset tree is built from anonymous subclasses whose initializer blocks set each group
    // enabled and attach the two MIB groups as children of the "snmp" group.
    super(SNMP_DEVICE_ADDRESS, new LinkedList<DeviceAssetDefinition>() {
      {
        final DeviceAssetDefinition rfc1213Group = new DeviceAssetDefinition("RFC1213-MIB", "RFC1213-MIB") {
          {
            setEnabled(true);
          }
        };
        final DeviceAssetDefinition ciscoRttMonGroup = new DeviceAssetDefinition("CISCO-RTTMON-MIB", "CISCO-RTTMON-MIB") {
          {
            setEnabled(true);
          }
        };
        final DeviceAssetDefinition snmpGroup = new DeviceAssetDefinition("snmp", "SNMP") {{
          setEnabled(true);
          setChildren(new LinkedList<DeviceAssetDefinition>() {{
            add(rfc1213Group);
            add(ciscoRttMonGroup);
          }});}};
          add(snmpGroup);
      }
    });
  }
  
  @Before
  public void setUp() throws Exception
  {
    super.setUp();
  }
  
  @After
  public void tearDown() throws DeviceException, DisconnectionException
  {
    super.tearDown();
  }
  
  @Test
  public void testModifyingTableRecord() throws Exception
  {
    // A standalone settings record with SNMP version 1 and a 100 ms timeout. This test does not
    // pass it anywhere afterwards.
    DataRecord connectionProperties = new DataRecord(SnmpServiceDefinition.VFT_SETTINGS);
    connectionProperties.setValue("snmpVersion", 1);
    connectionProperties.setValue("timeout", 100L);
    
    // Row 101 is a monitor row that must already exist on the device; the modify tests edit it in
    // place.
    int recordIndex = 101;
    DataTable originalTable = readVariableValue("rttMonCtrlAdminTable", true);
    DataRecord record = findRecordIn(originalTable, recordIndex);
    Integer originalValue = record.getInt("rttMonCtrlAdminTimeout");
    // Replaces the last decimal digit with 1. For example, 5000 gives 5000 + 1 - 0 = 5001, and
    // 5007 gives 5007 + 1 - 7 = 5001.
    Integer newValue = originalValue + (1 - (originalValue % 10));
    
    // Only the clone is edited, so originalTable keeps the values read from the device.
    DataTable modifiedTable = originalTable.clone();
    findRecordIn(modifiedTable, recordIndex).setValue("rttMonCtrlAdminTimeout", newValue);
    
    Map<String, VariableDefinition> definitionsByName = buildVariableDefinitionsByName();
    getDriver().writeVariableValue(definitionsByName.get("rttMonCtrlAdminTable"), modifiedTable, null);
    
    stopSync();
    startSync(true);
    
    // false skips adding result definitions again; the first read already added them to the
    // context.
    DataTable resultTable = readVariableValue("rttMonCtrlAdminTable", false);
    record = findRecordIn(resultTable, recordIndex);
    Integer resultValue = record.getInt("rttMonCtrlAdminTimeout");
    
    assertEquals(newValue, resultValue);
  }
  
  @Test
  public void testModifyingAugmentedTableRecord() throws Exception
  {
    DataRecord connectionProperties = new DataRecord(SnmpServiceDefinition.VFT_SETTINGS);
    connectionProperties.setValue("snmpVersion", 1);
    connectionProperties.setValue("timeout", 100L);
    
    int recordIndex = 101;
    // The echo table's rows carry the rttMonCtrlAdmin fields as well, so the control table's
    // timeout is read and written here through the echo table.
    DataTable originalTable = readVariableValue("rttMonEchoAdminTable", true);
    DataRecord record = findRecordIn(originalTable, recordIndex);
    Integer originalValue = record.getInt("rttMonCtrlAdminTimeout");
    Integer newValue = originalValue + (1 - (originalValue % 10));
    
    DataTable modifiedTable = originalTable.clone();
    findRecordIn(modifiedTable, recordIndex).setValue("rttMonCtrlAdminTimeout", newValue);
    
    Map<String, VariableDefinition> definitionsByName = buildVariableDefinitionsByName();
    getDriver().writeVariableValue(definitionsByName.get("rttMonEchoAdminTable"), modifiedTable, null);
    
    stopSync();
    startSync(true);
    
    DataTable resultTable = readVariableValue("rttMonEchoAdminTable", false);
    record = findRecordIn(resultTable, recordIndex);
    Integer resultValue = record.getInt("rttMonCtrlAdminTimeout");
    
    assertEquals(newValue, resultValue);
  }
  
  @Test
  public void testAddingAugmentedTableRecord() throws Exception
  {
    // This record configures IpSlaTestResource, which talks to the same device on its own.
    DataRecord connectionProperties = new DataRecord(SnmpServiceDefinition.VFT_SETTINGS);
    connectionProperties.setValue("snmpVersion", 1);
    connectionProperties.setValue("timeout", 100L);
    
    // Each adding test uses its own row index (444, 445, 555), apart from the existing row 101, so
    // they don't collide.
    int recordIndex = 444;
    DataTable originalTable = readVariableValue("rttMonEchoAdminTable", true);
    DataTable modifiedTable = originalTable.clone();
    
    IpSlaTestResource ipSla = new IpSlaTestResource(SNMP_DEVICE_ADDRESS, connectionProperties);
    // The new row is added to the clone and reaches the device only through the driver write
    // below.
    ipSla.addMonitorRecordTo(modifiedTable, recordIndex);
    
    Map<String, VariableDefinition> definitionsByName = buildVariableDefinitionsByName();
    getDriver().writeVariableValue(definitionsByName.get("rttMonEchoAdminTable"), modifiedTable, null);
    
    stopSync();
    startSync(true);
    
    DataTable resultTable = readVariableValue("rttMonEchoAdminTable", false);
    DataRecord record = findRecordIn(resultTable, recordIndex);
    // A null row here means the written row did not appear after the synchronization restart.
    assertNotNull(record);
    
    ipSla.removeMonitorAndCheck(recordIndex);
    
  }

  @Test
  public void testAddingAndModifyingAugmentedTableRecord() throws Exception
  {
    DataRecord connectionProperties = new DataRecord(SnmpServiceDefinition.VFT_SETTINGS);
    connectionProperties.setValue("snmpVersion", 1);
    connectionProperties.setValue("timeout", 100L);
    
    int recordIndex = 445;
    DataTable originalTable = readVariableValue("rttMonEchoAdminTable", true);
    DataTable modifiedTable = originalTable.clone();
    
    IpSlaTestResource ipSla = new IpSlaTestResource(SNMP_DEVICE_ADDRESS, connectionProperties);
    ipSla.addMonitorRecordTo(modifiedTable, recordIndex);
    
    Map<String, VariableDefinition> definitionsByName = buildVariableDefinitionsByName();
    getDriver().writeVariableValue(definitionsByName.get("rttMonEchoAdminTable"), modifiedTable, null);
    
    stopSync();
    startSync(true);
    
    DataTable resultTable = readVariableValue("rttMonEchoAdminTable", false);
    
    DataRecord record = findRecordIn(resultTable, recordIndex);
    assertNotNull(record);
    
    // Each later edit starts from the table just read back, not from the earlier clone, so it
    // includes the row as the device now reports it.
    modifiedTable = resultTable.clone();
    // The new row's status is set to 2 and checked after the next read-back.
    findRecordIn(modifiedTable, recordIndex).setValue("rttMonCtrlAdminStatus", 2);
    
    definitionsByName = buildVariableDefinitionsByName();
    getDriver().writeVariableValue(definitionsByName.get("rttMonEchoAdminTable"), modifiedTable, null);
    
    stopSync();
    startSync(true);
    
    resultTable = readVariableValue("rttMonEchoAdminTable", false);
    record = findRecordIn(resultTable, recordIndex);
    
    Integer newStatus = record.getInt("rttMonCtrlAdminStatus");
    assertEquals(new Integer(2), newStatus);
    
    Integer originalValue = record.getInt("rttMonCtrlAdminTimeout");
    // Same last-digit rule as in testModifyingTableRecord, applied to the row this test created.
    Integer newValue = originalValue + (1 - (originalValue % 10));
    
    modifiedTable = resultTable.clone();
    findRecordIn(modifiedTable, recordIndex).setValue("rttMonCtrlAdminTimeout", newValue);
    
    definitionsByName = buildVariableDefinitionsByName();
    getDriver().writeVariableValue(definitionsByName.get("rttMonEchoAdminTable"), modifiedTable, null);
    
    stopSync();
    startSync(true);
    
    resultTable = readVariableValue("rttMonEchoAdminTable", false);
    record = findRecordIn(resultTable, recordIndex);
    
    Integer resultValue = record.getInt("rttMonCtrlAdminTimeout");
    
    assertEquals(newValue, resultValue);
    
    ipSla.removeMonitorAndCheck(recordIndex);
    
  }

  @Test
  public void testAddingNewRecord() throws Exception
  {
    DataRecord connectionProperties = new DataRecord(SnmpServiceDefinition.VFT_SETTINGS);
    connectionProperties.setValue("snmpVersion", 1);
    connectionProperties.setValue("timeout", 100L);
    
    IpSlaTestResource ipSla = new IpSlaTestResource(SNMP_DEVICE_ADDRESS, connectionProperties);
    
    // Creates and removes row 555 directly through IpSlaTestResource, without going through the
    // driver.
    ipSla.createMonitorAndCheck(555, "");
    ipSla.removeMonitorAndCheck(555);
  }
  
  /**
   * A linear scan that returns the first row whose index equals recordIndex, or null when none
   * matches. Integer.equals compares values, so indexes beyond the small-Integer cache still
   * match. Callers that call setValue on the result fail with a NullPointerException when the row
   * is missing.
   */
  public DataRecord findRecordIn(DataTable originalTable, Integer recordIndex) {
    for (DataRecord each : originalTable.getRecords()) {
      if (each.getInt("rttMonCtrlAdminIndex").equals(recordIndex)) {
        return each;
      }
    }
    
    return null;
  }
}
