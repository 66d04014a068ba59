/*
 * Subclasses supply three steps that ToolSpecificationRegistry calls in order. isSupported filters
 * the registered tools for a device, and createSpecificationDataRecord then builds the listed
 * record from the name, type, getDescription and getDefaultParametersDataTable. Later,
 * createBuilder receives that record back, possibly edited, and returns a ToolBuilder. Because the
 * name is the registry key, two specifications with the same name cannot both stay registered.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.ServerCallerData;

/**
 * A monitoring tool offered for the devices that support it: it describes itself for a device (a record of
 * ToolSpecificationRegistry.FORMAT) and, from such a record, gives the builder that creates its entity.
 */
public abstract class AbstractNetworkManagementToolSpecification
{
  /**
   * The name is both the registry key and the value of the name field, and createEntities uses it
   * to look the specification up again.
   */
  private final String name;
  private final String description;
  private final String type;
  
  public AbstractNetworkManagementToolSpecification(String name, String description, String type)
  {
    this.name = name;
    this.description = description;
    this.type = type;
  }
  
  /**
   * Called once per listing. The returned table becomes the parameters field, which a client may
   * edit before "applyTools".
   */
  public abstract DataTable getDefaultParametersDataTable(DeviceContext aDeviceContext, CallerController aCallerController);
  
  /**
   * Receives the record as the client sent it back, not the one this class built, so its
   * parameters may differ from the defaults.
   */
  public abstract ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController);
  
  public abstract boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController);
  
  public String getName()
  {
    return name;
  }
  
  public String getType()
  {
    return type;
  }
  
  /**
   * The description of the tool as offered for the device.
   */
  public String getDescription(DeviceContext aDeviceContext)
  {
    // Ignores the device. A subclass may override it to describe the tool per device, because
    // createSpecificationDataRecord always goes through this method.
    return description;
  }
  
  /**
   * The tool's record for the device, not yet selected for creation.
   */
  public DataRecord createSpecificationDataRecord(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    DataRecord rec = new DataRecord(ToolSpecificationRegistry.FORMAT);
    rec.setValue(ToolSpecificationRegistry.FIELD_NAME, name);
    rec.setValue(ToolSpecificationRegistry.FIELD_DESCRIPTION, getDescription(aDeviceContext));
    rec.setValue(ToolSpecificationRegistry.FIELD_TYPE, type);
    // A listing never preselects a tool: createEntities builds only records whose create value the
    // client set to true.
    rec.setValue(ToolSpecificationRegistry.FIELD_CREATE, false);
    rec.setValue(ToolSpecificationRegistry.FIELD_PARAMETERS, getDefaultParametersDataTable(aDeviceContext, aCallerController));
    return rec;
  }
}
