/*
 * A static map, filled during plug-in initialisation and read by the network management functions.
 * getTools turns each supported specification into a FORMAT record. createEntities takes such
 * records back, looks each one up by its name field, asks the specification for a builder and adds
 * one RESULT_FORMAT row per selected tool. Map access is synchronized and listing works on a copy,
 * so a tool can be registered while a listing runs.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The monitoring tools known to the network management plug-in, by name. For a device it lists the tools that
 * the device supports (one record of FORMAT each) and creates the entities of the records selected for creation.
 */
public class ToolSpecificationRegistry
{
  /**
   * The only selection value offered for the type field.
   */
  public static final String QUERY = "query";
  
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_TYPE = "type";
  public static final String FIELD_CREATE = "create";
  public static final String FIELD_PARAMETERS = "parameters";
  
  public static final String FIELD_RESULT = "result";
  
  /**
   * A tool offered for a device; "create" selects it for creation.
   */
  public static final TableFormat FORMAT = new TableFormat();
  
  /**
   * What became of each tool selected for creation.
   */
  public static final TableFormat RESULT_FORMAT = new TableFormat();
  
  /**
   * This block runs before SPECIFICATIONS is assigned, which is harmless because it does not touch
   * the map. It reads Lres, so the bundle must contain every key used here or loading this class
   * fails.
   */
  static
  {
    FORMAT.addField(FieldFormat.create("<" + FIELD_NAME + "><S><F=R><D=" + Lres.get().getString("toolName") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=R><D=" + Lres.get().getString("toolDescription") + ">"));
    FieldFormat ff = FieldFormat.create("<" + FIELD_TYPE + "><S><F=R><D=" + Lres.get().getString("toolType") + ">");
    ff.addSelectionValue(QUERY, Lres.get().getString("toolTypeQuery"));
    FORMAT.addField(ff);
    FORMAT.addField(FieldFormat.create("<" + FIELD_CREATE + "><B><D=" + Lres.get().getString("toolCreate") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_PARAMETERS + "><T><F=N><D=" + Lres.get().getString("toolParameters") + ">"));
    
    RESULT_FORMAT.addField(FieldFormat.create("<" + FIELD_NAME + "><S><D=" + Lres.get().getString("toolName") + ">"));
    RESULT_FORMAT.addField(FieldFormat.create("<" + FIELD_RESULT + "><S><F=N><D=" + Lres.get().getString("toolResult") + ">"));
  }
  
  /**
   * A LinkedHashMap keeps insertion order, so tools are listed in the order they were registered.
   * Registering a name again replaces its value but keeps its first position.
   */
  private static final Map<String, AbstractNetworkManagementToolSpecification> SPECIFICATIONS = new LinkedHashMap<String, AbstractNetworkManagementToolSpecification>();
  
  public static synchronized void register(AbstractNetworkManagementToolSpecification specification)
  {
    SPECIFICATIONS.put(specification.getName(), specification);
  }
  
  public static synchronized AbstractNetworkManagementToolSpecification get(String name)
  {
    return SPECIFICATIONS.get(name);
  }
  
  public static synchronized List<AbstractNetworkManagementToolSpecification> getSpecifications()
  {
    // Returns a copy, so callers iterate without holding the lock and are not affected by later
    // registrations.
    return new ArrayList<AbstractNetworkManagementToolSpecification>(SPECIFICATIONS.values());
  }
  
  /**
   * The tools the device supports, none selected.
   */
  public static DataTable getTools(DeviceContext device, CallerController<ServerCallerData> caller)
  {
    DataTable res = new DataTable(FORMAT);
    for (AbstractNetworkManagementToolSpecification each : getSpecifications())
    {
      if (each.isSupported(device, caller))
      {
        res.addRecord(each.createSpecificationDataRecord(device, caller));
      }
    }
    return res;
  }
  
  /**
   * Creates the entities of the tools selected in the table. A tool that fails does not stop the others: its
   * result holds the error.
   */
  public static DataTable createEntities(DeviceContext device, DataTable tools, CallerController caller)
  {
    DataTable res = new DataTable(RESULT_FORMAT);
    for (DataRecord rec : tools)
    {
      // A missing or false create value skips the record; Boolean.TRUE.equals handles null without
      // unboxing.
      if (!Boolean.TRUE.equals(rec.getBoolean(FIELD_CREATE)))
      {
        continue;
      }
      String name = rec.getString(FIELD_NAME);
      AbstractNetworkManagementToolSpecification specification = get(name);
      String result;
      if (specification == null)
      {
        // An unknown name is reported in the result row instead of being thrown. For example,
        // three selected records where one name is unregistered give three rows, and one of them
        // holds this error.
        result = MessageFormat.format(Lres.get().getString("errUnknownTool"), name);
      }
      else
      {
        try
        {
          // Only MonitoringEntityCreationError is caught. A runtime exception from a builder ends
          // the whole call and discards the rows gathered so far.
          Context created = specification.createBuilder(rec, device, caller).create(device, caller);
          // A null context means the entity already existed, and its row then holds a null result.
          result = created != null ? Lres.get().getString("toolCreated") + ": " + created.getPath() : null;
        }
        catch (MonitoringEntityCreationError ex)
        {
          Logger.getLogger("ag.netmanagement").warn(ex.getMessage(), ex);
          result = Lres.get().getString("toolError") + ": " + ex.getMessage();
        }
      }
      // Values are added in RESULT_FORMAT field order: the name first, then the result.
      res.addRecord().addString(name).addString(result);
    }
    return res;
  }
}
