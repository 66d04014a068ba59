/*
 * Swing panel that shows a DataTableEditorModel in a JTable inside a scroll pane and reports
 * whether the model's table differs from the one given at construction. start adds the model's
 * help text only once, so the help text has to be set on the model before start is called. Edits
 * replace the model's table with a copy, so the original reference stays untouched for comparison.
 */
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
  /**
   * The table given to the constructor, kept for comparison; setDataTable does not change it.
   */
  private final DataTable original;
  /**
   * Guards start so the help label is never added twice.
   */
  private boolean started;
  
  public DataTableEditor(Window owner, DataTable dataTable, boolean readOnly)
  {
    super(new BorderLayout());
    original = dataTable;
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
  
  /**
   * Shows the model's help text, if any, above the table; later calls do nothing.
   */
  public void start()
  {
    if (started)
    {
      return;
    }
    started = true;
    if (model.getHelpText() != null)
    {
      // Wrapping the help text in html lets the label render markup and wrap long lines.
      add(new javax.swing.JLabel("<html>" + model.getHelpText() + "</html>"), BorderLayout.NORTH);
      revalidate();
    }
  }
  
  /**
   * Ends cell editing in progress, so that its value is kept.
   */
  public void stopEditing()
  {
    if (table.isEditing() && table.getCellEditor() != null)
    {
      table.getCellEditor().stopCellEditing();
    }
  }
  
  /**
   * Whether the table differs from the one the editor was made with.
   */
  public boolean isDataChanged()
  {
    // An open cell edit is committed first, so a value still being typed counts as a change.
    stopEditing();
    // Compared with equals; a null original counts as changed only once the model holds a table.
    return original == null ? model.getDataTable() != null : !original.equals(model.getDataTable());
  }
}
