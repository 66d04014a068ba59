/*
 * Pairs an instance OID with the variable to write there. build resolves a named column of a table
 * entity and checks its access, then converts the value to the column's BER syntax through
 * SnmpVariableUtils and appends the row index to the column OID.
 */
package com.renretec.linkserver.plugin.device.snmp;

import net.percederberg.mibble.snmp.SnmpAccess;

import org.snmp4j.smi.Variable;

/**
 * One cell of a new table row to be written: the column's instance OID (column OID plus row
 * index) and the value as a variable of the column's syntax.
 */
public class SnmpWriteItem
{
  private final String oid;
  private final Variable variable;
  
  public SnmpWriteItem(String oid, Variable variable)
  {
    this.oid = oid;
    this.variable = variable;
  }
  
  /**
   * The item writing the value into the named column of the row, or null when the table has no
   * such column, the column cannot be written or the value does not fit its syntax.
   */
  public static SnmpWriteItem build(SnmpEntity tableEntity, String indexString, String fieldName, Object value, SnmpService service)
  {
    MibValueSymbolFacade column = tableEntity.getFieldSymbolNamed(fieldName);
    if (column == null)
    {
      SnmpLog.building().debug("No column " + fieldName + " in " + tableEntity);
      return null;
    }
    SnmpAccess access = column.getType().getAccess();
    // A column without an access clause is written as if it were writable.
    if (access != null && !access.canWrite())
    {
      return null;
    }
    Variable variable = SnmpVariableUtils.getNewVariableValue(column.getBerEncodedType(), value);
    if (variable == null)
    {
      return null;
    }
    // The instance OID is the column OID, a dot and the index, e.g. column 1.2.3 with index 5
    // gives 1.2.3.5.
    return new SnmpWriteItem(column.getOidString() + "." + indexString, variable);
  }
  
  public String getOid()
  {
    return oid;
  }
  
  public Variable getVariable()
  {
    return variable;
  }
  
  @Override
  public String toString()
  {
    return oid + " = " + variable;
  }
}
