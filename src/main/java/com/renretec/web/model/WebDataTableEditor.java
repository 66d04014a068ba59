/*
 * Pairs an editable table model with the toolbar actions shown for it. It also keeps a snapshot of
 * the rows to show. The snapshot is taken from the model's table at construction and again at each
 * reinit call. The model's table can therefore be changed at any time, and the page shows the new
 * rows only after reinit.
 */
package com.renretec.web.model;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.web.controller.GenericToolbarAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A table shown and edited in the web desktop: the page shows the rows taken from its model's
 * table at the last (re)initialization, with the editor's toolbar actions.
 */
public class WebDataTableEditor {

  private final DataTableEditorModel editorModel;
  /**
   * The order of this list gives the index that MainRenderableBean reads from its ACTION
   * parameter, so inserting an action shifts the ones after it.
   */
  private final List<GenericToolbarAction> toolbarActions = new ArrayList<GenericToolbarAction>();
  /**
   * Replaced as a whole by reinit and never changed in place; volatile lets the page thread see
   * the new list.
   */
  private volatile List<DataRecord> rows;

  public WebDataTableEditor(DataTable dataTable) {
    editorModel = new DataTableEditorModel(dataTable);
    reinit();
  }

  public DataTableEditorModel getEditorModel() {
    return editorModel;
  }

  /**
   * Takes the rows anew from the model's table, e.g. after its table was changed.
   */
  public void reinit() {
    List<DataRecord> records = new ArrayList<DataRecord>();
    DataTable table = editorModel.getDataTable();
    // A null table gives an empty list of rows rather than null.
    if (table != null) {
      for (DataRecord rec : table) {
        records.add(rec);
      }
    }
    // Read-only so the page cannot change the snapshot; only another reinit replaces it.
    rows = Collections.unmodifiableList(records);
  }

  /**
   * The rows shown.
   */
  public List<DataRecord> getRows() {
    return rows;
  }

  public void addToolbarAction(GenericToolbarAction action) {
    toolbarActions.add(action);
  }

  public List<GenericToolbarAction> getToolbarActions() {
    return Collections.unmodifiableList(toolbarActions);
  }
}
