/*
 * Swing table model over a DataTable: rows are records, and columns are fields headed by their
 * description or name. A cell whose field has selection values shows the label mapped to the
 * stored value. setValueAt maps a label back to its key, writes into a clone of the table, swaps
 * the clone in, fires a row update and passes the clone to every EditListener, so the table is
 * never changed in place. The context manager, context and reference resolvers are only stored
 * here for other code to read.
 */
package com.renretec.aggregate.component.datatableeditor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;

/**
 * Table model over a data table: one column per field (headed by its description), one row per
 * record; selection values show as their descriptions. An edit changes a copy of the table, which
 * becomes the model's table and goes to the edit listeners.
 */
public class DataTableEditorModel extends AbstractTableModel
{
  /**
   * Told of every table an edit made.
   */
  public interface EditListener
  {
    void tableEdited(DataTable table);
  }
  
  private DataTable dataTable;
  /**
   * Model-wide read-only flag; single fields can also be read-only through their format.
   */
  private boolean readOnly;
  private String helpText;
  private com.renretec.aggregate.common.context.ContextManager contextManager;
  private com.renretec.aggregate.common.context.Context context;
  private java.util.Map<String, com.renretec.aggregate.common.expression.ReferenceResolver> referenceResolvers;
  /**
   * Listeners are only added, never removed, and are called in the order they were added.
   */
  private final List<EditListener> listeners = new ArrayList<EditListener>();
  
  public DataTableEditorModel(DataTable dataTable, boolean readOnly)
  {
    this.dataTable = dataTable;
    this.readOnly = readOnly;
  }
  
  public DataTable getDataTable()
  {
    return dataTable;
  }
  
  public void setDataTable(DataTable dataTable)
  {
    this.dataTable = dataTable;
    // Fires a structure change, since the new table may have other fields, so the JTable rebuilds
    // its columns.
    fireTableStructureChanged();
  }
  
  public boolean isReadOnly()
  {
    return readOnly;
  }
  
  public void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
  }
  
  public String getHelpText()
  {
    return helpText;
  }
  
  public void setHelpText(String helpText)
  {
    this.helpText = helpText;
  }
  
  /**
   * Context tree that expressions typed into the table refer to.
   */
  public com.renretec.aggregate.common.context.ContextManager getContextManager()
  {
    return contextManager;
  }
  
  public void setContextManager(com.renretec.aggregate.common.context.ContextManager contextManager)
  {
    this.contextManager = contextManager;
  }
  
  /**
   * Context that relative references typed into the table are resolved against.
   */
  public com.renretec.aggregate.common.context.Context getContext()
  {
    return context;
  }
  
  public void setContext(com.renretec.aggregate.common.context.Context context)
  {
    this.context = context;
  }
  
  public java.util.Map<String, com.renretec.aggregate.common.expression.ReferenceResolver> getReferenceResolvers()
  {
    return referenceResolvers;
  }
  
  public void setReferenceResolvers(java.util.Map<String, com.renretec.aggregate.common.expression.ReferenceResolver> referenceResolvers)
  {
    this.referenceResolvers = referenceResolvers;
  }
  
  public void addEditListener(EditListener listener)
  {
    listeners.add(listener);
  }
  
  @Override
  public int getRowCount()
  {
    // A null table gives an empty model with 0 rows and 0 columns.
    return dataTable != null ? dataTable.getRecordCount() : 0;
  }
  
  @Override
  public int getColumnCount()
  {
    return dataTable != null ? dataTable.getFieldCount() : 0;
  }
  
  @Override
  public String getColumnName(int column)
  {
    FieldFormat ff = dataTable.getFormat().getField(column);
    // The description is preferred; a field without one is headed by its name.
    return ff.getDescription() != null ? ff.getDescription() : ff.getName();
  }
  
  @Override
  public Object getValueAt(int row, int column)
  {
    Object value = dataTable.getRecord(row).getValue(column);
    FieldFormat ff = dataTable.getFormat().getField(column);
    // A stored value that is a selection key shows as its label, so with selection values {1 →
    // "On"} a stored 1 displays "On". Other values show as stored.
    if (ff.getSelectionValues() != null && ff.getSelectionValues().containsKey(value))
    {
      return ff.getSelectionValues().get(value);
    }
    return value;
  }
  
  @Override
  public boolean isCellEditable(int row, int column)
  {
    FieldFormat ff = dataTable.getFormat().getField(column);
    // Nested table and data fields can't be edited inline; other fields follow the model's and the
    // field's read-only flags.
    return !readOnly && !ff.isReadonly() && ff.getType() != FieldFormat.TABLE_FIELD && ff.getType() != FieldFormat.DATA_FIELD;
  }
  
  @Override
  public void setValueAt(Object value, int row, int column)
  {
    // The table is cloned first, so the object other code holds is never changed; the clone
    // becomes the model's table.
    DataTable copy = dataTable.clone();
    FieldFormat ff = copy.getFormat().getField(column);
    // Reverses the display mapping, so an edited "On" is stored as 1. When labels repeat, the
    // first match in map iteration order wins, and a value that is not a label is stored as given.
    if (ff.getSelectionValues() != null && ff.getSelectionValues().containsValue(value))
    {
      for (Object o : ff.getSelectionValues().entrySet())
      {
        java.util.Map.Entry e = (java.util.Map.Entry) o;
        if (e.getValue().equals(value))
        {
          value = e.getKey();
          break;
        }
      }
    }
    copy.getRecord(row).setValueSmart(ff.getName(), value);
    dataTable = copy;
    // Only the edited row is updated, since the structure is unchanged.
    fireTableRowsUpdated(row, row);
    for (EditListener listener : listeners)
    {
      // Listeners receive the same object the model now holds, so any change they make to it shows
      // in the model.
      listener.tableEdited(copy);
    }
  }
}
