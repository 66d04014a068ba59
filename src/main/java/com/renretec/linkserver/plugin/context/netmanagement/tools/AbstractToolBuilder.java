/*
 * Subclasses read the name, description and parameters that are copied here once, at construction,
 * from the record that ToolSpecificationRegistry.createEntities hands to createBuilder.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Base of tool builders: keeps the name, description and parameters of the tool's record (a record of
 * ToolSpecificationRegistry.FORMAT), which name the entity to create.
 */
public abstract class AbstractToolBuilder implements ToolBuilder
{
  protected final String name;
  protected final String description;
  protected final DataTable parameters;
  
  public AbstractToolBuilder(DataRecord specificationDataRecord)
  {
    name = specificationDataRecord.getString(ToolSpecificationRegistry.FIELD_NAME);
    description = specificationDataRecord.getString(ToolSpecificationRegistry.FIELD_DESCRIPTION);
    // The parameters come from the record as the client sent it back, so they include any client
    // edits rather than the specification's defaults.
    parameters = specificationDataRecord.getDataTable(ToolSpecificationRegistry.FIELD_PARAMETERS);
  }
}
