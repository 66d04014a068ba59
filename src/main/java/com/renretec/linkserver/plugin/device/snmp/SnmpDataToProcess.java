/*
 * Reads from a device's SNMP settings record whether synchronization polls MIB groups or walks
 * from an initial OID, and accepts formats that lack either field.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.datatable.DataRecord;

/**
 * What a synchronization reads, from the device's SNMP settings: the MIB groups chosen as device
 * assets (when "useMibGroups" is on), or else a plain walk from the initial OID.
 */
public class SnmpDataToProcess
{
  private final boolean groups;
  private final String initialOid;
  
  public SnmpDataToProcess(DataRecord settings)
  {
    // A missing field or a null value counts as false, so only an explicit true selects groups; a
    // format without the initial OID field gives null.
    Boolean useGroups = settings.getFormat().hasField(SnmpServiceDefinition.VF_USE_MIB_GROUPS) ? settings.getBoolean(SnmpServiceDefinition.VF_USE_MIB_GROUPS) : null;
    groups = Boolean.TRUE.equals(useGroups);
    initialOid = settings.getFormat().hasField(SnmpServiceDefinition.VF_INITIAL_OID) ? settings.getString(SnmpServiceDefinition.VF_INITIAL_OID) : null;
  }
  
  public boolean hasGroups()
  {
    return groups;
  }
  
  public String getInitialOid()
  {
    return initialOid;
  }
}
