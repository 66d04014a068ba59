/*
 * Collects the OID-to-variable pairs of one SET request, keyed by OID; adding an OID already
 * present overwrites its value in place and keeps its original position.
 */
package com.renretec.linkserver.plugin.device.snmp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cells of one SET request, in the order they were added; a later item for the same OID
 * replaces the earlier value.
 */
public class SnmpWriteBuffer
{
  private final Map<String, org.snmp4j.smi.Variable> variablesByOid = new LinkedHashMap<String, org.snmp4j.smi.Variable>();
  
  public void add(SnmpWriteItem item)
  {
    variablesByOid.put(item.getOid(), item.getVariable());
  }
  
  public boolean isEmpty()
  {
    return variablesByOid.isEmpty();
  }
  
  /**
   * Variables by OID, as the proxy's setVariables takes them.
   */
  public Map<String, org.snmp4j.smi.Variable> asMap()
  {
    // Returns the buffer's own map, so changes made through it alter the buffer.
    return variablesByOid;
  }
}
