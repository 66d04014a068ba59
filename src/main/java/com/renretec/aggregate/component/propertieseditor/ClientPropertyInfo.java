/*
 * Pairs a variable definition with the data table editor used to edit that variable's value apart
 * from the properties editor's own tables. fetchEditor reads the value through the properties
 * editor's model, then builds and configures the editor. It registers the editor with
 * setPendingValue, so the properties editor's save() writes its data back once it has changed, and
 * then starts it; getEditor returns it afterwards.
 */
package com.renretec.aggregate.component.propertieseditor;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

/**
 * One variable shown by a properties editor: its definition and, once fetched, a data table
 * editor over its current value.
 */
public class ClientPropertyInfo
{
  private final VariableDefinition variableDefinition;
  /**
   * Null until fetchEditor runs; each call replaces it, and its pending registration, under the
   * same variable name.
   */
  private DataTableEditor editor;

  public ClientPropertyInfo(VariableDefinition variableDefinition)
  {
    this.variableDefinition = variableDefinition;
  }

  public VariableDefinition getVariableDefinition()
  {
    return variableDefinition;
  }

  /**
   * Builds an editor over the variable's current value in the properties editor's main context.
   * A variable that cannot be read gets an editor over an empty table of its format; a read-only
   * one gets a read-only editor. Saving the properties editor then writes what was edited here.
   */
  public void fetchEditor(PropertiesEditor propertiesEditor)
  {
    DataTable value;
    try
    {
      value = propertiesEditor.getModel().getContext().getVariable(variableDefinition.getName(), propertiesEditor.getModel().getCallerController());
    }
    catch (ContextException ex)
    {
      value = new DataTable(variableDefinition.getFormat());
    }
    editor = new DataTableEditor(propertiesEditor.getOwner(), value, !variableDefinition.isWritable());
    // The value is read from getContext(), but the editor's model gets the default context,
    // context manager and reference resolvers of the properties editor's model.
    editor.getModel().setContext(propertiesEditor.getModel().getDefaultContext());
    editor.getModel().setContextManager(propertiesEditor.getModel().getContextManager());
    editor.getModel().setReferenceResolvers(propertiesEditor.getModel().getReferenceResolvers());
    propertiesEditor.setPendingValue(variableDefinition.getName(), editor);
    editor.start();
  }

  /**
   * The editor built by the last fetchEditor, or null.
   */
  public DataTableEditor getEditor()
  {
    return editor;
  }
}
