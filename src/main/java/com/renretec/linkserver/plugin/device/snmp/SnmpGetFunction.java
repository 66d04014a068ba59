/*
 * Holds the input format of the snmpGet function: a table with one string field, "oid", one row
 * per OID to read. Its description comes from the driver's localized resources.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * The snmpGet function of SNMP devices: its input is one row per OID to read; it answers with a
 * row per variable received (see {@link SnmpData#FOFT_SNMP_RESPONSE}).
 */
public class SnmpGetFunction
{
  public static final String FIF_OID = "oid";
  
  public static final TableFormat FIFT_SNMP_GET_PARAMETERS = new TableFormat();
  static
  {
    FIFT_SNMP_GET_PARAMETERS.addField(FieldFormat.create("<" + FIF_OID + "><S><D=" + Lres.get().getString("snmpFunctionOid") + ">"));
  }
  
  /**
   * Not instantiable; the class only holds constants.
   */
  private SnmpGetFunction()
  {
  }
}
