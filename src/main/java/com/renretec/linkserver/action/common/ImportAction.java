/*
 * Imports the rows of a generic data table as new children of an editable container. execute
 * obtains the table, gathers writable variable definitions from existing children, and lets the
 * user edit a mappings table that has been pre-filled by matching column names or descriptions.
 * For each row it then builds the "create" function input from the mappings, creates the child,
 * looks the child up by name and sets every mapped variable on it. processMappingsForVariable
 * evaluates the mappings against the current row for both the create input and the variable
 * values. Every success and failure is appended to a report table, which is shown once all rows
 * are done.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.Action;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.context.EditableChildrenContext;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Declaration for "Import from DT" action.
 * 
 */
public class ImportAction extends ServerActionDefinition
{
  /**
   * Column names of the mappings table: target holds a Reference string naming a variable or one
   * of its fields, and source holds an expression evaluated against an imported row.
   */
  private static final String FIELD_MAPPINGS_SOURCE = "source";
  private static final String FIELD_MAPPINGS_TARGET = "target";
  /**
   * An empty source means the target is not mapped; processMappingsForVariable skips empty
   * expressions, so such targets keep their defaults.
   */
  private static final String MAPPING_NONE = "";
  
  /**
   * Shared template for the mappings dialog; createMappingsTable adds per-run selection values to
   * a clone of it.
   */
  private static final TableFormat FORMAT_MAPPINGS = new TableFormat();
  
  static
  {
    FORMAT_MAPPINGS.addField("<target><S><F=R><D=" + Cres.get().getString("target") + ">");
    FORMAT_MAPPINGS.addField("<source><S><F=E><D=" + Cres.get().getString("source") + "/" + Cres.get().getString("expression") + ">");
  }
  
  /**
   * Report rows record the data row index, a success flag, the property description (null for
   * object creation) and a status or error text.
   */
  private static final TableFormat FORMAT_REPORT = new TableFormat();
  
  static
  {
    FORMAT_REPORT.addField("<index><I><D=" + Cres.get().getString("index") + ">");
    FORMAT_REPORT.addField("<successful><B><D=" + Cres.get().getString("successful") + ">");
    FORMAT_REPORT.addField("<property><S><F=N><D=" + Cres.get().getString("property") + ">");
    FORMAT_REPORT.addField("<status><S><F=N><D=" + Cres.get().getString("status") + "/" + Cres.get().getString("error") + ">");
  }
  
  /**
   * Name of a temporary child that is created only when the container has no children, so that
   * variable definitions can still be read; it is deleted again right after.
   */
  private static final String TEMPLATE_RESOURCE_NAME = "__template__";
  
  /**
   * Container that receives the new children; processMappingsForVariable also hands it to the
   * Evaluator.
   */
  private final EditableChildrenContext container;
  
  public ImportAction(EditableChildrenContext container)
  {
    // ImportActionImpl is an inner class that needs this definition's container, so instantiate
    // builds it through the outer instance.
    super("import", Cres.get().getString("import"), ImportActionImpl.class);
    this.container = container;
  }
  
  @Override
  public Action instantiate()
  {
    return new ImportActionImpl();
  }

  public class ImportActionImpl extends AbstractImportAction
  {
    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      try
      {
        // A null table ends the action before anything is created.
        DataTable data = importGenericDataTable(null);
        
        if (data == null)
          return null;
        
        // This may create and delete the template child when the container is empty.
        Map<String, VariableDefinition> variables = collectVariableDefinitions();
        
        // The user edits the suggested mappings; a null result (dialog cancelled) ends the action
        // before any child is created.
        DataTable mappings = getProcessor().editData(Cres.get().getString("mappings"), createMappingsTable(variables, data), "cm_import", "ls_actions_import", null);
        
        if (mappings == null)
          return null;
        
        DataTable report = new DataTable(FORMAT_REPORT);
        
        // Each data row is handled on its own: a failure adds a report row and moves on to the
        // next row.
        for (int index = 0; index < data.getRecordCount(); index++)
        {
          FunctionDefinition fd = container.getFunctionDefinition("create");
          
          DataTable childInfo;
          
          try
          {
            // Mappings whose target entity is "childInfo" fill the "create" input; if nothing
            // binds, null is returned and the fallback below is used.
            childInfo = processMappingsForVariable("childInfo", fd.toString(), fd.getInputFormat(), data, index, mappings, report);
          }
          catch (Exception ex)
          {
            Log.CORE.error(Lsres.get().getString("acErrCreatingObject"), ex);
            report.addRecord().
                addInt(index).
                addBoolean(false).
                addString(null).
                addString(Lsres.get().getString("acErrCreatingObject") + ex.toString());
            continue;
          }
          
          // Without bound mappings, the create input is built from the function's input format
          // alone.
          if (childInfo == null)
            childInfo = new DataTable(fd.getInputFormat(), true);
          
          String name = childInfo != null ? childInfo.rec().getString("name") : null;
          
          // A missing or empty name is replaced by a generated one, because the new child is
          // looked up by this same name after creation.
          if (name == null || name.length() == 0)
          {
            name = container.generateChildName();
            childInfo.rec().setValue("name", name);
          }
          
          try
          {
            container.callFunction("create", getCallerController(), childInfo);
          }
          catch (Exception ex)
          {
            Log.CORE.error(Lsres.get().getString("acErrCreatingObject"), ex);
            report.addRecord().
                addInt(index).
                addBoolean(false).
                addString(null).
                addString(Lsres.get().getString("acErrCreatingObject") + ex.toString());
            continue;
          }
          
          // The lookup uses the name placed in childInfo, so it must match the name that "create"
          // used.
          Context imported = container.getChild(name, getCallerController());
          
          report.addRecord().
              addInt(index).
              addBoolean(true).
              addString(null).
              addString(Lsres.get().getString("acCreatedNewResource") + imported.toDetailedString());
          
          // Variables are processed in discovery order; a failure for one variable is reported and
          // the remaining variables of the row are still set.
          for (Entry<String, VariableDefinition> entry : variables.entrySet())
          {
            DataTable value;
            
            try
            {
              value = processMappingsForVariable(entry.getKey(), entry.getValue().toString(), entry.getValue().getFormat(), data, index, mappings, report);
            }
            catch (Exception ex)
            {
              Log.CORE.error(Lsres.get().getString("acErrProcessingMappings"), ex);
              report.addRecord().
                  addInt(index).
                  addBoolean(false).
                  addString(entry.getValue().toString()).
                  addString(Lsres.get().getString("acErrProcessingMappings") + ex.getMessage());
              continue;
            }
            
            // Null means no mapping bound anything, so the variable keeps the value given at
            // creation.
            if (value == null)
              continue;
            
            try
            {
              imported.setVariable(entry.getKey(), getCallerController(), value);
            }
            catch (Exception ex)
            {
              Log.CORE.error(Lsres.get().getString("acErrSettingProperty"), ex);
              report.addRecord().
                  addInt(index).
                  addBoolean(false).
                  addString(entry.getValue().toString()).
                  addString(Lsres.get().getString("acErrSettingProperty") + ex.getMessage());
            }
          }
        }
        
        // The report is shown even when every row failed.
        getProcessor().editData(Lsres.get().getString("acImportResults"), report, true, true, "cm_import", "ls_actions_import", null, null);
        
        return null;
      }
      catch (Exception ex)
      {
        // Any unexpected failure ends the import as a ContextException; children already created
        // stay in place.
        throw new ContextException(ex.getMessage(), ex);
      }
    }

    /**
     * Builds the editable mappings table. Source choices are "none" plus one {column} per data
     * column, and target choices are each variable and each of its visible, writable fields.
     * Default rows are filled in the same order. If a data column matches a variable's name or
     * description, the variable row gets that column and its field rows are left empty. Otherwise
     * each field row gets a column matching the field. For example, a column "host" and a variable
     * "host" give the variable row the source "{host}" and empty sources for its fields.
     */
    private DataTable createMappingsTable(Map<String, VariableDefinition> variables, DataTable data)
    {
      // Selection values are added to the clone rather than to the shared static format.
      TableFormat mappingsFormat = FORMAT_MAPPINGS.clone();

      mappingsFormat.getField(FIELD_MAPPINGS_SOURCE).addSelectionValue(MAPPING_NONE, Cres.get().getString("none"));
      
      for (FieldFormat ff : data.getFormat())
        mappingsFormat.getField(FIELD_MAPPINGS_SOURCE).addSelectionValue("{" + ff.getName() + "}", ff.getDescription());
      
      for (Entry<String, VariableDefinition> entry : variables.entrySet())
      {
        Reference variableRef = createMappingReference(entry.getKey(), null);
        mappingsFormat.getField(FIELD_MAPPINGS_TARGET).addSelectionValue(variableRef.toString(), entry.getValue().toString());
        
        for (FieldFormat ff : entry.getValue().getFormat())
        {
          // The same hidden/read-only filter is used in both loops, so the default rows match the
          // offered target choices.
          if (ff.isHidden() || ff.isReadonly())
            continue;
          
          Reference fieldRef = createMappingReference(entry.getKey(), ff);
          mappingsFormat.getField(FIELD_MAPPINGS_TARGET).addSelectionValue(fieldRef.toString(), entry.getValue().toString() + " > " + ff.toString());
        }
      }
      
      DataTable mappings = new DataTable(mappingsFormat);
      
      for (Entry<String, VariableDefinition> entry : variables.entrySet())
      {
        Reference variableRef = createMappingReference(entry.getKey(), null);
        String variableExpression = createVariableImportExpression(data, entry.getValue());
        
        mappings.addRecord().
            addString(variableRef.toString()).
            addString(variableExpression != null ? variableExpression : MAPPING_NONE);
        
        for (FieldFormat ff : entry.getValue().getFormat())
        {
          if (ff.isHidden() || ff.isReadonly())
            continue;
          
          Reference fieldRef = createMappingReference(entry.getKey(), ff);
          // A whole-variable mapping takes precedence, so field rows stay empty when the variable
          // itself matched.
          String fieldExpression = variableExpression == null ? createFieldImportExpression(data, ff) : MAPPING_NONE; 
          mappings.addRecord().
              addString(fieldRef.toString()).
              addString(fieldExpression);
        }
      }
      
      return mappings;
    }
    
    /**
     * With a null field the reference names the whole variable; processMappingsForVariable parses
     * these strings back and matches them on entity and field.
     */
    private Reference createMappingReference(String variable, FieldFormat ff)
    {
      Reference source = new Reference();
      source.setEntity(variable);
      source.setField(ff != null ? ff.getName() : null);
      return source;
    }
    
    /**
     * Collects writable variables that have a format, across all children queried with "default".
     * The first definition seen for a name wins, and the LinkedHashMap keeps discovery order,
     * which sets both the order of the mapping rows and the order of setVariable calls.
     */
    private Map<String, VariableDefinition> collectVariableDefinitions() throws ContextException
    {
      Map<String, VariableDefinition> variables = new LinkedHashMap<String, VariableDefinition>();
      List<Context> children = container.getChildren(getCallerController());
      String templateName = null;
      
      if (children.size() == 0)
      {
        templateName = TEMPLATE_RESOURCE_NAME;
        // Only a name is passed to "create"; this child exists just long enough to read its
        // variable definitions.
        container.callFunction("create", getCallerController(), new Object[] { templateName });
        children = container.getChildren(getCallerController());
      }
      
      for (Context<Context> child : children)
      {
        for (VariableDefinition vd : child.getVariableDefinitions(getCallerController(), "default"))
        {
          if (vd.isWritable() && vd.getFormat() != null && !variables.containsKey(vd.getName()))
            variables.put(vd.getName(), vd);
        }
      }
      
      if (templateName != null)
        container.callFunction("delete", getCallerController(), new Object[] { templateName });
      
      return variables;
    }
    
    /**
     * Matches by exact field name first, then by equal description; null tells createMappingsTable
     * to fall back to field-level defaults.
     */
    private String createVariableImportExpression(DataTable data, VariableDefinition vd)
    {
      if (data.getFormat().hasField(vd.getName()))
        return "{" + vd.getName() + "}";
      
      for (FieldFormat cur : data.getFormat())
      {
        if (Util.equals(cur.getDescription(), vd.getDescription()))
          return "{" + cur.getName() + "}";
      }
      
      return null;
    }
    
    /**
     * Unlike the variable version, this returns MAPPING_NONE rather than null, because the result
     * is stored directly in a mapping row.
     */
    private String createFieldImportExpression(DataTable data, FieldFormat ff)
    {
      if (data.getFormat().hasField(ff.getName()))
        return "{" + ff.getName() + "}";
      
      for (FieldFormat cur : data.getFormat())
      {
        if (Util.equals(cur.getDescription(), ff.getDescription()))
          return "{" + cur.getName() + "}";
      }
      
      return MAPPING_NONE;
    }
    
    /**
     * Evaluates the mappings of one variable against data row index. A whole-variable expression
     * is evaluated to a table and copied into the result; otherwise one empty record is ensured.
     * Field expressions are then evaluated into the first record. Field setting errors are
     * reported here, while syntax or evaluation errors propagate to the caller. Null is returned
     * when nothing was bound. For example, an empty variable source plus a "port" field row with
     * source "{port}" at index 2 yields one record whose port comes from row 2.
     */
    private DataTable processMappingsForVariable(String variable, String variableDescription, TableFormat format, DataTable data, int index, DataTable mappings, DataTable report)
        throws SyntaxErrorException, EvaluationException
    {
      Evaluator evaluator = new Evaluator(Server.getContextManager(), container, data, getCallerController());
      
      // Setting the default row makes {column} references resolve to the cells of the row being
      // imported.
      evaluator.getDefaultResolver().setDefaultRow(index);
      
      boolean bound = false;
      DataTable res = new DataTable(format, true);
      String tableExpression = null;
      
      for (DataRecord mapping : mappings)
      {
        Reference ref = new Reference(mapping.getString(FIELD_MAPPINGS_TARGET));
        // The loop does not stop at the first match, so the last matching mapping row wins.
        if (ref.getEntity().equals(variable) && ref.getField() == null)
          tableExpression = mapping.getString(FIELD_MAPPINGS_SOURCE);
      }
      
      if (tableExpression != null && tableExpression.length() > 0)
      {
        DataTable value = evaluator.evaluateToDataTable(new Expression(tableExpression));
        DataTableReplication.copy(value, res, true, true);
        bound = true;
      }
      else if (res.getRecordCount() == 0)
        res.addRecord();
      
      // Field mappings are applied only to the first record of the result.
      if (res.getRecordCount() > 0)
      {
        DataRecord rec = res.rec();
        
        for (FieldFormat ff : format)
        {
          String fieldExpression = null;
          for (DataRecord mapping : mappings)
          {
            Reference ref = new Reference(mapping.getString(FIELD_MAPPINGS_TARGET));
            if (ref.getEntity().equals(variable) && ref.getField() != null && ref.getField().equals(ff.getName()))
              fieldExpression = mapping.getString(FIELD_MAPPINGS_SOURCE);
          }
          
          if (fieldExpression == null || fieldExpression.length() == 0)
            continue;
          
          // An evaluation exception here is not caught, so it aborts this variable and is reported
          // by the caller.
          Object value = evaluator.evaluate(new Expression(fieldExpression));
          
          try
          {
            rec.setValueSmart(ff.getName(), value);
            bound = true;
          }
          catch (Exception ex)
          {
            String message = MessageFormat.format(Lsres.get().getString("acErrSettingField"), ff.toString());
            Log.CORE.error(message + ex.toString(), ex);
            report.addRecord().
                addInt(index).
                addBoolean(false).
                addString(variableDescription).
                addString(message + ex.getMessage());
          }
        }
      }
      
      // Returning null lets callers tell "nothing mapped" apart from an empty or default table.
      return bound ? res : null;
    }
    
  }
}
