/*
 * Runs two dialogs through the processor: the first editData asks which property to export in a
 * one-field table, and the second shows the merged table. The choice list comes only from the
 * first visible child, while the rows come from every visible child that has a variable of the
 * chosen name. Children without that variable are skipped. If there are no children or no readable
 * variables, the action shows a "nothing to export" message and ends.
 */
package com.renretec.linkserver.action.common;

import java.util.List;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ServerAction;

/**
 * Export of a container's resources, the counterpart of ImportAction: the user picks one of the
 * properties (readable, visible variables) of the container's first visible child, and the values
 * of that property in all visible children are shown in one table (a "context" column with the
 * child's path, then the property's fields, one row per record of each value), from which the
 * client saves them.
 */
public class ExportAction extends ServerAction
{
  private static final String FIELD_VARIABLE = "variable";
  private static final String FIELD_CONTEXT = "context";
  
  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    Context container = getDefiningContext();
    
    String title = Cres.get().getString("export") + " - " + container.getDescription();
    
    List children = container.getVisibleChildren(getCallerController());
    
    if (children.isEmpty())
    {
      getProcessor().showMessage(title, Lsres.get().getString("acNothingToExport"));
      return null;
    }
    
    FieldFormat variableField = FieldFormat.create("<" + FIELD_VARIABLE + "><S><D=" + Cres.get().getString("property") + ">");
    
    for (Object vd : ((Context) children.get(0)).getVariableDefinitions(getCallerController(), false))
    {
      if (((VariableDefinition) vd).isReadable())
      {
        variableField.addSelectionValue(((VariableDefinition) vd).getName(), ((VariableDefinition) vd).toString());
      }
    }
    
    // Selection values can be null when no readable variable was added, so both null and empty
    // mean there is nothing to export.
    if (variableField.getSelectionValues() == null || variableField.getSelectionValues().isEmpty())
    {
      getProcessor().showMessage(title, Lsres.get().getString("acNothingToExport"));
      return null;
    }
    
    // The first selection value that was added, which is the first readable variable of the first
    // child, becomes the default choice.
    variableField.setDefault(variableField.getSelectionValues().keySet().iterator().next());
    
    DataTable choice = getProcessor().editData(title, new DataTable(new TableFormat(1, 1).addField(variableField), true), "cm_export", null, null);
    
    // A null table means the user cancelled the choice, so nothing is exported.
    if (choice == null)
    {
      return null;
    }
    
    String variable = choice.rec().getString(FIELD_VARIABLE);
    
    DataTable result = null;
    
    for (Object child : children)
    {
      Context con = (Context) child;
      
      if (con.getVariableDefinition(variable, getCallerController()) == null)
      {
        continue;
      }
      
      DataTable value = con.getVariable(variable, getCallerController());
      
      // The format is built from the first child that has the variable, and later values are
      // fitted into it by field name.
      if (result == null)
      {
        TableFormat format = new TableFormat();
        format.addField("<" + FIELD_CONTEXT + "><S><D=" + Cres.get().getString("context") + ">");
        
        for (FieldFormat ff : value.getFormat())
        {
          // A value field named "context" is not added, so it cannot clash with the path column
          // that is already there.
          if (!format.hasField(ff.getName()))
          {
            format.addField(ff.clone());
          }
        }
        
        result = new DataTable(format);
      }
      
      for (DataRecord rec : value)
      {
        DataRecord row = result.addRecord();
        row.setValue(FIELD_CONTEXT, con.getPath());
        
        for (FieldFormat ff : value.getFormat())
        {
          // Fields the first value lacked are dropped: if the first child's value had field a and
          // a later one has a and b, the later rows get only context and a.
          if (result.getFormat().hasField(ff.getName()) && !FIELD_CONTEXT.equals(ff.getName()))
          {
            row.setValue(ff.getName(), rec.getValue(ff.getName()));
          }
        }
      }
    }
    
    // Result stays null when no child had the chosen variable, and then no table is shown.
    if (result != null)
    {
      getProcessor().editData(title, result, true, true, "cm_export", null, null, null);
    }
    
    return null;
  }
}
