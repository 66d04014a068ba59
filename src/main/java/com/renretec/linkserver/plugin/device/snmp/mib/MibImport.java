/*
 * Declares the one string field "name" of the MIB list records and turns a record into a MibImport
 * holding that field's value.
 */
package com.renretec.linkserver.plugin.device.snmp.mib;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.snmp.Lres;

/**
 * A MIB module imported into the MIB directory of the SNMP driver: one record of the driver's
 * "mibDirectory" setting, naming the module (or a MIB file, by path).
 */
public class MibImport
{
  public static final String VF_NAME = "name";
  
  public static final TableFormat FORMAT = new TableFormat();
  static
  {
    // The field's description comes from the SNMP driver's resource bundle, read when the class is
    // first loaded.
    FORMAT.addField(FieldFormat.create("<" + VF_NAME + "><S><D=" + Lres.get().getString("mibModule") + ">"));
  }
  
  private final String name;
  
  public MibImport(String name)
  {
    this.name = name;
  }
  
  public static MibImport readFrom(DataRecord record)
  {
    // The name is taken as stored, without trimming; MIBDirectory.loadFrom trims it and skips
    // nulls and blanks.
    return new MibImport(record.getString(VF_NAME));
  }
  
  public String getName()
  {
    return name;
  }
  
  @Override
  public String toString()
  {
    return name;
  }
}
