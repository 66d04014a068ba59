package com.renretec.aggregate.common.widget.runtime.renderers;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.aggregate.common.widget.context.WDataTableEditorContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A table showing the component's data table (in a scroll pane); edited cells are written back
 * to the component's dataTable.
 */
public class DataTableEditorSwingRenderer extends DefaultSwingComponentRenderer<WDataTableEditor, WDataTableEditorContext, JTable, SwingRendererSupport>
{
  private DataTableEditorHelper model;
  private JScrollPane scrollPane;
  
  public DataTableEditorSwingRenderer(WDataTableEditorContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JTable createRender()
  {
    boolean editable = getRendererSupport() == null || getRendererSupport().isInteractive();
    model = new DataTableEditorHelper(currentTable(), editable, new DataTableEditorHelper.EditListener()
    {
      @Override
      public void tableEdited(DataTable table)
      {
        getComponent().setDataTable(table);
      }
    });
    JTable table = new JTable(model);
    table.setFillsViewportHeight(true);
    return table;
  }
  
  private DataTable currentTable()
  {
    DataTable table = getComponent().getDataTable();
    if (table == null && getComponent().isFixedFormat() && getComponent().getFixedTable() != null)
    {
      table = getComponent().getFixedTable();
    }
    return table;
  }
  
  @Override
  public JComponent getRepresentation()
  {
    if (scrollPane == null)
    {
      scrollPane = new JScrollPane(getRender());
    }
    return scrollPane;
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    if ("dataTable".equals(property) || "fixedTable".equals(property))
    {
      DataTable table = currentTable();
      if (table != model.getTable())
      {
        model.setTable(table);
      }
      return;
    }
    if ("width".equals(property) || "height".equals(property))
    {
      SwingRendererSupport.applySize(getComponent(), getRepresentation());
      return;
    }
    super.componentPropertyChanged(property);
  }
}
