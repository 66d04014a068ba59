/*
 * Static helpers that decide which table a data table editor should show and push a changed table
 * into an existing editor render. The runtime renderer sends its dataTable and fixedTable changes
 * through them, so both paths share one rule for choosing the table.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import javax.swing.JComponent;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

/**
 * Shared by the runtime and editor renderers of data table editors.
 */
public class DataTableEditorHelper
{
  /**
   * The table the editor shows: the component's data table, or its fixed table when the format is
   * fixed and no data came yet.
   */
  public static DataTable currentTable(WDataTableEditor component)
  {
    DataTable table = component.getDataTable();
    // The fixed table is only a fallback: once any data table is set, that table wins, even in
    // fixed format.
    if (table == null && component.isFixedFormat() && component.getFixedTable() != null)
    {
      table = component.getFixedTable();
    }
    return table;
  }
  
  /**
   * Shows a new data table (or fixed table) of the component in the editor.
   */
  public static void dataTableEditorPropertyChanged(WComponentContext context, String property, JComponent render)
  {
    if (("dataTable".equals(property) || "fixedTable".equals(property)) && render instanceof DataTableEditor)
    {
      DataTable table = currentTable((WDataTableEditor) context.getComponent());
      // This is an identity check, so setting the same instance again is skipped and re-firing the
      // property does not reset the editor.
      if (table != ((DataTableEditor) render).getDataTable())
      {
        ((DataTableEditor) render).setDataTable(table);
      }
    }
  }
}
