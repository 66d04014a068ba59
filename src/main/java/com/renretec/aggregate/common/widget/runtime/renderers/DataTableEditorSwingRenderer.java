/*
 * Builds a data table editor over the table chosen by DataTableEditorHelper and keeps the two
 * sides in step. Edits in the editor set the component's dataTable. dataTable or fixedTable
 * changes on the component are pushed back into the editor through the helper. The editor is
 * read-only only when a renderer support exists and reports that it is not interactive.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.aggregate.common.widget.context.WDataTableEditorContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.datatableeditor.DataTableEditorModel;

/**
 * The data table editor component showing the component's data table (its fixed table when the
 * format is fixed and no data came yet); edited cells are written back to the component's
 * dataTable.
 */
public class DataTableEditorSwingRenderer extends DefaultSwingComponentRenderer<WDataTableEditor, WDataTableEditorContext, DataTableEditor, SwingRendererSupport>
{
  public DataTableEditorSwingRenderer(WDataTableEditorContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public DataTableEditor createRender()
  {
    // A missing support counts as interactive, so a renderer without support always gets an
    // editable table.
    boolean editable = getRendererSupport() == null || getRendererSupport().isInteractive();
    DataTableEditor editor = new DataTableEditor(getEngine().getMainFrame(), currentTable(), !editable);
    editor.getModel().addEditListener(new DataTableEditorModel.EditListener()
    {
      @Override
      public void tableEdited(DataTable table)
      {
        // If this setter fires a dataTable change, it comes back through componentPropertyChanged.
        // The helper then sees the same instance and does not set it again.
        getComponent().setDataTable(table);
      }
    });
    return editor;
  }
  
  private DataTable currentTable()
  {
    return DataTableEditorHelper.currentTable(getComponent());
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    if ("dataTable".equals(property) || "fixedTable".equals(property))
    {
      DataTableEditorHelper.dataTableEditorPropertyChanged(getComponentContext(), property, getRender());
      return;
    }
    super.componentPropertyChanged(property);
  }
}
