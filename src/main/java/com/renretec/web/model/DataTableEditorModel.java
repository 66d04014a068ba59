/*
 * Holds the table a WebDataTableEditor shows; changing the table does not update the editor's rows
 * until it is reinitialised.
 */
package com.renretec.web.model;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * The table a WebDataTableEditor edits.
 */
public class DataTableEditorModel {

  /**
   * Volatile so a table replaced on one thread is seen by the page thread without locking.
   */
  private volatile DataTable dataTable;

  public DataTableEditorModel(DataTable dataTable) {
    this.dataTable = dataTable;
  }

  public DataTable getDataTable() {
    return dataTable;
  }

  /**
   * Replaces the table; the editor shows it after its reinit.
   */
  public void changeTable(DataTable dataTable) {
    this.dataTable = dataTable;
  }
}
