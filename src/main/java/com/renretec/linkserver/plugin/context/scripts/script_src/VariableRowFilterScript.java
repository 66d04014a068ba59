package com.renretec.linkserver.plugin.context.scripts.script_src;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.script.Script;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;

import java.util.List;

/**
 * Collects rows of the "table" variable from every context matching the mask, keeping rows whose
 * fields equal all parameter fields.
 */
public class VariableRowFilterScript implements Script{
  @Override
  public DataTable execute(ScriptExecutionEnvironment env, DataTable parameters) throws ScriptException
  {
    try
    {
      // The mask which specifies the source contexts
      String mask = "users.*.devices.*";
      
      // The ID of the variable group we are interested in
      String group = "remote";
      
      // Find the list of contexts matching the mask
      List<Context> deviceContexts = ContextUtils.expandMaskToContexts(
          mask, env.getScriptContext().getContextManager(), env.getCallerController());
      
      // Here we hold the resulting table that combines all the result rows
      DataTable result = null;
      
      // Process all contexts found
      for (Context deviceContext: deviceContexts)
      {
        // Getting the list of variables belonging to the "remote" group
        List<VariableDefinition> variables = deviceContext.getVariableDefinitions(env.getCallerController(), group);
        
        // Process all variables from the list
        for (VariableDefinition vd : variables)
        {
          // Selecting only the variable named "table"
          if (!vd.getName().equals("table"))
          {
            // Only the variable named "table" contributes rows.
            continue;
          }
         
          // If the result table is null, create it
          if (result == null)
          {
            // The first matching variable's format, cloned and with its record limits widened to
            // 0..Integer.MAX_VALUE, holds rows from every context. Later variables are assumed to
            // share this format.
            result = new DataTable(vd.getFormat().clone().setMinRecords(0).
                setMaxRecords(Integer.MAX_VALUE));
          }
          
          // Retrieve the variable value from the context
          DataTable value = deviceContext.getVariable(vd.getName(), env.getCallerController());
          
          // Iterate through all rows of the variable value
          for (DataRecord rec: value)
          {
            // A row passes only if every field of the parameter format equals the same field in
            // the first parameter record. An empty parameter format lets every row through.
            boolean skip = false;
            
            // Scan through the fields of the input parameters
            for (FieldFormat ff: parameters.getFormat())
            {
              // Skip the row if any field differs from the parameter value
              if (!Util.equals(rec.getValue(ff.getName()), parameters.rec().getValue(ff.getName())))
              {
                skip = true;
              }
            }
            
            // If all fields match, append the record to the result
            if (skip) continue;
            result.addRecord(rec);
          }
        }
      }
      
      // Null when no matching context defines a "table" variable in the group.
      return result;

    } catch (ContextException ex)
    {
      // The cause is kept so the context error is not lost.
      throw new ScriptException(ex.getMessage(), ex);
    }
  }
  
}
