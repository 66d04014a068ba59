/*
 * Resolves each input record to a context, a variable definition and optionally one record of the
 * variable's value, then hands these to the subclass's processVariable, one input record at a time
 * in table order. A context or variable that cannot be found stops the whole run with a
 * ContextException, so the records after it are not processed.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;

/**
 * Action run on variables (an entity-related action). Its input lists the variables, one record
 * each: "context" (path of the variable's context; the defining context when absent or null),
 * "entity" (the variable name) and optionally "field" (one field of it) and "record" (index of one
 * of its records). Each listed variable is passed to processVariable.
 */
public abstract class VariableRelatedAction extends ServerAction
{
  private static final String FIELD_CONTEXT = "context";
  private static final String FIELD_ENTITY = "entity";
  private static final String FIELD_FIELD = "field";
  private static final String FIELD_RECORD = "record";
  
  public VariableRelatedAction()
  {
  }
  
  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    DataTable data = parameters.getData();
    
    // An input without an "entity" column names no variables, so the action does nothing.
    if (!data.getFormat().hasField(FIELD_ENTITY))
    {
      return null;
    }
    
    for (DataRecord rec : data)
    {
      String path = data.getFormat().hasField(FIELD_CONTEXT) ? rec.getString(FIELD_CONTEXT) : null;
      
      // The path is resolved from the defining context for the caller, so a context the caller
      // cannot get yields null and ends the run below.
      ServerContext con = path != null ? (ServerContext) getDefiningContext().get(path, getCallerController()) : getDefiningContext();
      
      if (con == null)
      {
        throw new ContextException(Cres.get().getString("conNotAvail") + path);
      }
      
      String variable = rec.getString(FIELD_ENTITY);
      
      VariableDefinition vd = con.getVariableDefinition(variable, getCallerController());
      
      if (vd == null)
      {
        throw new ContextException(Cres.get().getString("conVarNotAvail") + variable);
      }
      
      String field = data.getFormat().hasField(FIELD_FIELD) ? rec.getString(FIELD_FIELD) : null;
      
      // The record index is read only when the input has a "record" column; otherwise the whole
      // variable is meant.
      Integer index = data.getFormat().hasField(FIELD_RECORD) ? rec.getInt(FIELD_RECORD) : null;
      
      DataRecord record = null;
      
      if (index != null)
      {
        DataTable value = con.getVariable(variable, getCallerController());
        
        // An index out of range, for example 5 or -1 for a value with 3 records, leaves record
        // null instead of failing, the same as when no index is given.
        record = index >= 0 && index < value.getRecordCount() ? value.getRecord(index) : null;
      }
      
      processVariable(con, vd, record, field, parameters);
    }
    
    // Always null, because processVariable returns nothing to collect.
    return null;
  }
  
  /**
   * Does the action's work on one variable.
   * 
   * @param record
   *          the record of the variable's value the action was run for, or null
   * @param field
   *          the field the action was run for, or null for the whole variable
   */
  protected abstract void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException;
}
