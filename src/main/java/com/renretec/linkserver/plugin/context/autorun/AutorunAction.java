/*
 * Holds an autorun entry as a single-record AggreGateBean whose fields mirror the static format.
 * AddToAutorunAction fills one through setters and stores it as a container child with
 * toDataTable, and the DataRecord constructor rebuilds one from a stored record. The format's
 * binding makes the action choices depend on the mask.
 */
package com.renretec.linkserver.plugin.context.autorun;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.Lsres;

/**
 * One autorun entry: the action run on every context matching the mask, with optional execution
 * parameters (the action's input). Name and description are hidden in the container's format and
 * shown in the entry's own properties.
 */
public class AutorunAction extends AggreGateBean
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_ENABLED = "enabled";
  public static final String FIELD_MASK = "mask";
  public static final String FIELD_ACTION = "action";
  public static final String FIELD_EXECUTION_PARAMETERS = "executionParameters";
  
  /**
   * A single record per entry, so each child context holds exactly one autorun definition.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    // The name must pass the standard name length and syntax validators, because it also serves as
    // the child context name.
    FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><F=H><D=" + Cres.get().getString("name") + ">");
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><F=H><D=" + Cres.get().getString("description") + ">");
    // New entries are enabled by default.
    FORMAT.addField("<" + FIELD_ENABLED + "><B><A=1><D=" + Cres.get().getString("enabled") + ">");
    FORMAT.addField("<" + FIELD_MASK + "><S><D=" + Cres.get().getString("conContextMask") + "><E=contextmask>");
    FORMAT.addField("<" + FIELD_ACTION + "><S><D=" + Cres.get().getString("action") + ">");
    // Execution parameters are a nested table that may be left unset, for actions that need no
    // input.
    FORMAT.addField("<" + FIELD_EXECUTION_PARAMETERS + "><T><F=N><D=" + Lsres.get().getString("autorunExecutionParameters") + ">");
    
    // The action choices are recomputed from the actions available on contexts matching the mask,
    // so the mask should be set first.
    FORMAT.addBinding(FIELD_ACTION + "#choices", "{utilities:actionsByMask('{" + FIELD_MASK + "}')}");
  }
  
  private String name;
  private String description;
  private boolean enabled;
  private String mask;
  private String action;
  /**
   * A nested table holding the action's input, passed as a whole rather than as separate fields.
   */
  private DataTable executionParameters;
  
  public AutorunAction()
  {
    super(FORMAT);
  }
  
  public AutorunAction(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public boolean isEnabled()
  {
    return enabled;
  }
  
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
  
  public String getMask()
  {
    return mask;
  }
  
  public void setMask(String mask)
  {
    this.mask = mask;
  }
  
  public String getAction()
  {
    return action;
  }
  
  public void setAction(String action)
  {
    this.action = action;
  }
  
  public DataTable getExecutionParameters()
  {
    return executionParameters;
  }
  
  public void setExecutionParameters(DataTable executionParameters)
  {
    this.executionParameters = executionParameters;
  }
}
