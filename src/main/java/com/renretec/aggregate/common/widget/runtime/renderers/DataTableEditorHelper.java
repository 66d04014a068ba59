package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import javax.swing.JTable;
import javax.swing.JComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import javax.swing.table.AbstractTableModel;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;

/**
 * Table model over a data table: one column per field (headed by its description), one row per
 * record. Edited cells change a copy of the table that goes to the listener.
 */
public class DataTableEditorHelper extends AbstractTableModel
{
  public interface EditListener
  {
    void tableEdited(DataTable table);
  }
  
  private DataTable table;
  private final boolean editable;
  private final EditListener listener;
  
  public DataTableEditorHelper(DataTable table, boolean editable, EditListener listener)
  {
    this.table = table;
    this.editable = editable;
    this.listener = listener;
  }
  
  public DataTable getTable()
  {
    return table;
  }
  
  public void setTable(DataTable table)
  {
    this.table = table;
    fireTableStructureChanged();
  }
  
  @Override
  public int getRowCount()
  {
    return table != null ? table.getRecordCount() : 0;
  }
  
  @Override
  public int getColumnCount()
  {
    return table != null ? table.getFieldCount() : 0;
  }
  
  @Override
  public String getColumnName(int column)
  {
    FieldFormat ff = table.getFormat().getField(column);
    return ff.getDescription() != null ? ff.getDescription() : ff.getName();
  }
  
  @Override
  public Object getValueAt(int row, int column)
  {
    Object value = table.getRecord(row).getValue(column);
    FieldFormat ff = table.getFormat().getField(column);
    if (ff.getSelectionValues() != null && ff.getSelectionValues().containsKey(value))
    {
      return ff.getSelectionValues().get(value);
    }
    return value;
  }
  
  @Override
  public boolean isCellEditable(int row, int column)
  {
    FieldFormat ff = table.getFormat().getField(column);
    return editable && !ff.isReadonly() && ff.getType() != FieldFormat.TABLE_FIELD && ff.getType() != FieldFormat.DATA_FIELD;
  }
  
  @Override
  public void setValueAt(Object value, int row, int column)
  {
    DataTable copy = table.clone();
    String field = copy.getFormat().getField(column).getName();
    copy.getRecord(row).setValueSmart(field, value);
    table = copy;
    fireTableRowsUpdated(row, row);
    if (listener != null)
    {
      listener.tableEdited(copy);
    }
  }
  
  /**
   * Applies a property of a data table editor component to its render: a new table is shown.
   */
  public static void dataTableEditorPropertyChanged(WComponentContext context, String property, JComponent render)
  {
    if (render instanceof JTable && ((JTable) render).getModel() instanceof DataTableEditorHelper && context.getComponent() instanceof WDataTableEditor
        && WDataTableEditor.V_DATA_TABLE.equals(property))
    {
      DataTable table = ((WDataTableEditor) context.getComponent()).getDataTable();
      ((DataTableEditorHelper) ((JTable) render).getModel()).setTable(table != null ? table : new DataTable());
    }
  }
}
