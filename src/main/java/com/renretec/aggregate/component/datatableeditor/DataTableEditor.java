package com.renretec.aggregate.component.datatableeditor;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Shows a data table in a table view, editable cell by cell unless read-only.
 */
public class DataTableEditor extends JPanel
{
  private final DataTableEditorModel model;
  private final JTable table;
  
  public DataTableEditor(Window owner, DataTable dataTable, boolean readOnly)
  {
    super(new BorderLayout());
    model = new DataTableEditorModel(dataTable, readOnly);
    table = new JTable(model);
    table.setFillsViewportHeight(true);
    add(new JScrollPane(table), BorderLayout.CENTER);
  }
  
  public DataTableEditorModel getModel()
  {
    return model;
  }
  
  public JTable getTable()
  {
    return table;
  }
  
  public DataTable getDataTable()
  {
    return model.getDataTable();
  }
  
  public void setDataTable(DataTable dataTable)
  {
    model.setDataTable(dataTable);
  }
}
