package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * SNMP data of a device and the response tables of SNMP requests: one record a variable, with its
 * name and value. A failed request answers with a single record naming the error.
 */
public class SnmpData
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_VALUE = "value";
  
  public static final TableFormat FOFT_SNMP_RESPONSE = new TableFormat();
  static
  {
    FOFT_SNMP_RESPONSE.addField(FieldFormat.create("<" + FIELD_NAME + "><S><D=" + Cres.get().getString("name") + ">"));
    FOFT_SNMP_RESPONSE.addField(FieldFormat.create("<" + FIELD_VALUE + "><S><F=N><D=" + Cres.get().getString("value") + ">"));
  }
  
  /**
   * A response holding the error message as its only record.
   */
  public static DataTable errorResponse(String message)
  {
    DataTable response = new DataTable(FOFT_SNMP_RESPONSE);
    response.addRecord().setValue(FIELD_NAME, Cres.get().getString("error")).setValue(FIELD_VALUE, message);
    return response;
  }
}
