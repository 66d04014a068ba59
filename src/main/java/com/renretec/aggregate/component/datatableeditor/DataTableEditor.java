package com.renretec.aggregate.component.datatableeditor;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.runtime.renderers.DataTableEditorHelper;
import com.renretec.aggregate.component.DmfComponent;

/**
 * Shows a data table (one column per field, one row per record) and lets the user edit it unless
 * read-only. Edits change a copy; getDataTable returns the edited table.
 */
public class DataTableEditor extends DmfComponent
{
  private final Window owner;
  private final DataTableEditorModel model = new DataTableEditorModel();
  private final DataTable original;
  private final DataTableEditorHelper tableModel;
  private final JTable table;
  private boolean started;

  public DataTableEditor(Window owner, DataTable dataTable, boolean readOnly)
  {
    super();
    this.owner = owner;
    this.original = dataTable;
    this.tableModel = new DataTableEditorHelper(dataTable != null ? dataTable.clone() : new DataTable(), !readOnly, null);
    this.table = new JTable(tableModel);
    setLayout(new BorderLayout());
  }

  public Window getOwner()
  {
    return owner;
  }

  public DataTableEditorModel getModel()
  {
    return model;
  }

  public JTable getTable()
  {
    return table;
  }

  /**
   * Builds the view; later calls do nothing.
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
      add(new JLabel("<html>" + model.getHelpText() + "</html>"), BorderLayout.NORTH);
    }
    add(new JScrollPane(table), BorderLayout.CENTER);
    revalidate();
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

  public DataTable getDataTable()
  {
    stopEditing();
    return tableModel.getTable();
  }

  public boolean isDataChanged()
  {
    return original == null || !original.equals(getDataTable());
  }
}
