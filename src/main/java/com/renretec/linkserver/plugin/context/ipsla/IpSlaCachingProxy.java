/*
 * getTable reads and remembers table variables by device and table name. findRow and getRecord are
 * built on it, so one proxy answers every row from the same reading until clear is called. The
 * caller given at construction is used for every read.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the IP SLA tables (rttMon...Table variables) of devices, each table of a device once: while one test list
 * or one set of beans is built, every row of a table comes from the same reading. A row is found by its SNMP
 * instance index (the hidden "entryIndex" field of SNMP tables), which for the IP SLA tables is the test number.
 */
public class IpSlaCachingProxy
{
  public static final String FIELD_ENTRY_INDEX = "entryIndex";
  
  private final CallerController caller;
  
  /**
   * The key is the device path and table name joined by ":". A null value records that the device
   * has no such variable, so the device is not asked again.
   */
  private final Map<String, DataTable> tables = new HashMap<String, DataTable>();
  
  public IpSlaCachingProxy(CallerController caller)
  {
    this.caller = caller;
  }
  
  /**
   * The table variable of the device, or null when the device has no such variable.
   */
  public synchronized DataTable getTable(Context deviceContext, String table) throws ContextException
  {
    String key = deviceContext.getPath() + ":" + table;
    // Uses containsKey rather than a null check, so remembered absences are returned as well.
    if (tables.containsKey(key))
    {
      return tables.get(key);
    }
    DataTable value = deviceContext.getVariableDefinition(table, caller) != null ? deviceContext.getVariable(table, caller) : null;
    tables.put(key, value);
    return value;
  }
  
  /**
   * The row of the test with the given index, or null when the device has no such table or row.
   */
  public DataRecord findRow(Context deviceContext, String table, int index) throws ContextException
  {
    DataTable data = getTable(deviceContext, table);
    if (data == null || !data.getFormat().hasField(FIELD_ENTRY_INDEX))
    {
      return null;
    }
    // The index is matched as text: test 5 selects the row whose entryIndex is "5".
    return data.select(FIELD_ENTRY_INDEX, String.valueOf(index));
  }
  
  /**
   * The row of the test with the given index as a record of the format: each field of the format takes the
   * row's value of the same name, fields the row lacks keep their defaults.
   */
  public DataRecord getRecord(Context deviceContext, String table, int index, TableFormat format) throws ContextException
  {
    DataRecord row = findRow(deviceContext, table, index);
    if (row == null)
    {
      throw new ContextException(MessageFormat.format(Lres.get().getString("errNoTestRow"), index, table, deviceContext.getPath()));
    }
    // A fresh record of the requested format, filled by field name, so the format may have fewer
    // or more fields than the device table.
    DataRecord rec = new DataRecord(format);
    for (FieldFormat ff : format.getFields())
    {
      if (row.getFormat().hasField(ff.getName()))
      {
        rec.setValue(ff.getName(), row.getValue(ff.getName()));
      }
    }
    return rec;
  }
  
  /**
   * Forgets what was read, so that the next reading asks the devices again.
   */
  public synchronized void clear()
  {
    tables.clear();
  }
}
