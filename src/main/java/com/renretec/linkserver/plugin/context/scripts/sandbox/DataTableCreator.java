/*
 * Builds a one-row summary table of a device context for a dashboard. execute reads a context path
 * from the first parameter value, resolves it and hands the context to createTable. createTable
 * asks createFormat for a fresh format, then fills the row from whichever of the context's
 * variables are defined, plus the context's path, description, icon and status. createFormat reads
 * the device plugins and status-comment maps each time it runs, so two calls can give different
 * selection lists. RESOURCES supplies the field descriptions that getResource looks up.
 */
package com.renretec.linkserver.plugin.context.scripts.sandbox;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.script.Script;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataTableCreator implements Script
{
  public static final String INFO_VARIABLE = "info";
  public static final String SYS_CONTACT = "sysContact";
  public static final String SYS_DESCR = "sysDescr";
  public static final String SYS_NAME = "sysName";
  public static final String SYS_LOCATION = "sysLocation";
  public static final String SYS_UP_TIME = "sysUpTime";
  public static final String ICON_FIELD = "icon";
  public static final String CONTEXT_FIELD = "context";
  public static final String STATUS_FIELD = "status";
  public static final String DEVICE_FIELD = "device";
  public static final String UP_TIME_FIELD = "upTime";
  /**
   * Static and shared by all instances, filled once by the static block below; getResource is its
   * only reader here, and a key missing from it makes getResource return null.
   */
  public static final Map<String, String> RESOURCES = new LinkedHashMap<>();
  
  static
  {
    RESOURCES.put("sysNameDescr", "System Name");
    RESOURCES.put("sysContactDescr", "Contact");
    RESOURCES.put("sysUptimeDescr", "Uptime");
  }
  
  @Override
  public DataTable execute(ScriptExecutionEnvironment environment, DataTable parameters) throws ScriptException
  {
    // A null or empty parameter table has no path to read, so the script stops here instead of
    // failing later on get().
    if (parameters == null || parameters.getRecordCount() == 0)
    {
      throw new ScriptException("This script is not intended to be run directly. It is used by 'Network Device' dashboard.");
    }
    
    CallerController cc = environment.getCallerController();
    // Only the first value of the parameter table is used; it is turned into a string, treated as
    // a context path and resolved with the caller's controller.
    String ctxPath = parameters.get().toString();
    Context target = environment.getScriptContext().get(ctxPath, cc);
    
    try
    {
      return createTable(cc, target);
    }
    catch (ContextException e)
    {
      // Wrapping the ContextException thrown while reading variables lets execute keep the
      // ScriptException signature of Script.
      throw new ScriptException(e);
    }
  }
  
  public static TableFormat createFormat()
  {
    // A new format is built on every call, so descriptions and selection lists match the resources
    // and plugins present at that moment.
    TableFormat tableFormat = new TableFormat(1, 1);
    tableFormat.addField(FieldFormat.create("<" + ICON_FIELD + "><S><F=H>"));
    tableFormat.addField(FieldFormat.create("<" + CONTEXT_FIELD + "><S><F=H>"));
    tableFormat.addField(FieldFormat.create("<" + STATUS_FIELD + "><S><F=H>"));
    tableFormat.addField(FieldFormat.create("<" + DEVICE_FIELD + "><S><D=" + Cres.get().getString("device") + "><E=" + "reference" + ">"));
    tableFormat.addField(FieldFormat.create("<address><S><D=" + Cres.get().getString("address") + ">"));
    
    FieldFormat ff = FieldFormat.create("<connectionStatus><I><D=" + Lsres.get().getString("devConnectionStatus") + ">");
    // Each connection status code becomes a selection value labelled with its comment, so the
    // integer stored in the row is shown by its label.
    for (Map.Entry<Integer, String> e : DefaultDeviceContext.CONNECTION_STATUS_COMMENTS.entrySet())
    {
      ff.addSelectionValue(e.getKey(), e.getValue());
    }
    tableFormat.addField(ff);
    
    FieldFormat driverF = FieldFormat.create("<driver><S><F=N><D=" + Lsres.get().getString("devDeviceDriver") + ">");
    
    // Driver choices come from the device plugins the plugin director holds now, keyed by driver
    // id and labelled by description.
    for (DeviceDriver dp : Server.getPluginDirector().getDevicePlugins())
      driverF.addSelectionValue(dp.getId(), dp.getDescription());
    
    tableFormat.addField(driverF);
    // These descriptions come from getResource; a key absent from RESOURCES would put the text
    // "null" into the field string by Java string concatenation.
    tableFormat.addField("<" + SYS_NAME + "><S><F=N><D=" + getResource("sysNameDescr") + ">");
    tableFormat.addField("<" + SYS_DESCR + "><S><F=N><D=" + Cres.get().getString("description") + ">");
    tableFormat.addField("<" + SYS_LOCATION + "><S><F=N><D=" + Cres.get().getString("location") + ">");
    tableFormat.addField("<" + SYS_CONTACT + "><S><F=N><D=" + getResource("sysContactDescr") + ">");
    
    tableFormat.addField(FieldFormat.create("<driverStatus><S><F=N><D=" + Lsres.get().getString("devDriverStatus") + ">"));
    tableFormat.addField(FieldFormat.create("<syncTime><D><F=N><D=" + Lsres.get().getString("devLastSyncTime") + ">"));
    String periodOptions = LongFieldFormat.encodePeriodEditorOptions(1, 8);
    tableFormat.addField(FieldFormat.create("<" + UP_TIME_FIELD + "><L><F=N><D=" + getResource("sysUptimeDescr") + "><E=" + "period" + "><O=" + periodOptions + ">"));
    
    ff = FieldFormat.create("<syncStatus><I><D=" + Lsres.get().getString("devSyncStatus") + ">");
    for (Map.Entry<Integer, String> e : DefaultDeviceContext.SYNC_STATUS_COMMENTS.entrySet())
    {
      ff.addSelectionValue(e.getKey(), e.getValue());
    }
    tableFormat.addField(ff);
    tableFormat.addField(FieldFormat.create("<syncDetails><S><D=" + Lsres.get().getString("devSyncDetails") + ">"));
    
    // Device field options point to the configure action of the device context
    tableFormat.addBinding("device#options", "'action/'+{" + CONTEXT_FIELD + "}+':configure$' + {" + ICON_FIELD
        + "} + ({" + STATUS_FIELD + "} != null ? '_' + {" + STATUS_FIELD + "} : '')");
    
    // The device#options binding added above is evaluated per row: context "a.b", icon "dev" and a
    // null status give "action/a.b:configure$dev", while status "2" gives
    // "action/a.b:configure$dev_2".
    return tableFormat;
  }
  
  public DataTable createTable(CallerController cc, Context target) throws ContextException
  {
    // The format is built first so the record accepts every field name set below.
    TableFormat tableFormat = createFormat();
    
    DataTable dt = new DataTable(tableFormat);
    // The table holds exactly one record, and every value below goes into it.
    DataRecord record = dt.addRecord();
    
    // Only variables the context defines are read, so a context without, for example, sysLocation
    // leaves that field unset.
    List<VariableDefinition> vds = target.getVariableDefinitions(cc);
    
    boolean sysName = false;
    boolean sysDescr = false;
    
    for (VariableDefinition vd : vds)
    {
      if (vd.getName().equals("status"))
      {
        // The "status" variable holds driver and sync state; six of its first-record fields are
        // copied one to one into the row.
        DataTable value = target.getVariable("status", cc);
        
        String driver = value.rec().getString("driver");
        Date syncTime = value.rec().getDate("syncTime");
        String driverStatus = value.rec().getString("driverStatus");
        int connectionStatus = value.rec().getInt("connectionStatus");
        int syncStatus = value.rec().getInt("syncStatus");
        String syncDetails = value.rec().getString("syncDetails");
        
        record.setValue("connectionStatus", connectionStatus);
        record.setValue("driver", driver);
        record.setValue("driverStatus", driverStatus);
        record.setValue("syncTime", syncTime);
        record.setValue("syncStatus", syncStatus);
        record.setValue("syncDetails", syncDetails);
      }
      else if (vd.getName().equals("connectionProperties"))
      {
        DataTable value = target.getVariable("connectionProperties", cc);
        // The first value of connectionProperties becomes the address field.
        record.setValue("address", value.get());
      }
      else if (vd.getName().equals(SYS_NAME))
      {
        DataTable value = target.getVariable(SYS_NAME, cc);
        record.setValue(SYS_NAME, value.get());
        // The flag records that the variable existed, so the fallback after the loop does not
        // overwrite the value read here.
        sysName = true;
      }
      else if (vd.getName().equals(SYS_DESCR))
      {
        DataTable value = target.getVariable(SYS_DESCR, cc);
        record.setValue(SYS_DESCR, value.get());
        sysDescr = true;
      }
      else if (vd.getName().equals(SYS_LOCATION))
      {
        DataTable value = target.getVariable(SYS_LOCATION, cc);
        record.setValue(SYS_LOCATION, value.get());
      }
      else if (vd.getName().equals(SYS_CONTACT))
      {
        DataTable value = target.getVariable(SYS_CONTACT, cc);
        record.setValue(SYS_CONTACT, value.get());
      }
      else if (vd.getName().equals(SYS_UP_TIME))
      {
        DataTable value = target.getVariable(SYS_UP_TIME, cc);
        // This branch alone checks for a null table before copying, and it stores the value under
        // upTime rather than under sysUpTime.
        if (value != null)
        {
          record.setValue(UP_TIME_FIELD, value.get());
        }
      }
    }
    
    // info and contextStatus are read without checking the definitions; a null result leaves icon
    // or status unset, and the options binding drops the status suffix when status is null.
    DataTable infoData = target.getVariable(INFO_VARIABLE, cc);
    if (infoData != null)
    {
      record.setValue(ICON_FIELD, infoData.rec().getValue(ICON_FIELD));
    }
    DataTable statData = target.getVariable("contextStatus", cc);
    if (statData != null)
    {
      record.setValue(STATUS_FIELD, statData.rec().getValue(STATUS_FIELD));
    }
    
    // Path and description are set for every context after the loop, so they do not depend on any
    // variable.
    record.setValue(CONTEXT_FIELD, target.getPath());
    record.setValue(DEVICE_FIELD, target.getDescription());
    
    // With no sysName variable the context name fills sysName, so a context named "router1" shows
    // "router1".
    if (!sysName)
    {
      record.setValue(SYS_NAME, target.getName());
    }
    // The description likewise fills sysDescr, so with neither variable defined the description
    // appears in both device and sysDescr.
    if (!sysDescr)
    {
      record.setValue(SYS_DESCR, target.getDescription());
    }
    
    return dt;
  }
  
  public static String getResource(String key)
  {
    return RESOURCES.get(key);
  }
}
