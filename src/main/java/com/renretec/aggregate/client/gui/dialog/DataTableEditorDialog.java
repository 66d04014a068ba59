/*
 * Shows a data table editor in an OK/Cancel dialog. run starts the editor before the base class
 * shows the dialog, and OK ends any edit in progress before the base class closes it with OK.
 */
package com.renretec.aggregate.client.gui.dialog;

import java.awt.BorderLayout;
import java.awt.Window;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

/**
 * A dialog around a data table editor.
 */
public class DataTableEditorDialog extends OkCancelDialog
{
  private final DataTableEditor dataTableEditor;

  /**
   * @param okOnly whether only an OK button is shown (no Cancel)
   */
  public DataTableEditorDialog(Window owner, String title, boolean modal, boolean okOnly, DataTableEditor editor)
  {
    // The okOnly flag is inverted into the base class's cancel-button flag.
    super(owner, title, modal, !okOnly);
    this.dataTableEditor = editor;
    getContentPane().add(editor, BorderLayout.CENTER);
  }

  public DataTableEditor getDataTableEditor()
  {
    return dataTableEditor;
  }

  @Override
  public int run()
  {
    // Started on every run before super.run, since super.run blocks until a modal dialog closes.
    dataTableEditor.start();
    return super.run();
  }

  /**
   * Accepts the table as the OK button does.
   */
  public void onOk()
  {
    okAction();
  }

  @Override
  protected void okAction()
  {
    // Ends the edit in progress first, so the value being typed is handled before the dialog
    // closes with OK.
    dataTableEditor.stopEditing();
    super.okAction();
  }

  /**
   * Shows a table read-only in a modal dialog.
   */
  public static void showData(Window owner, String title, DataTable data)
  {
    DataTableEditor editor = new DataTableEditor(owner, data, true);
    // The result is ignored; with okOnly true there is no Cancel button, though the window's own
    // close button still gives CANCEL.
    new DataTableEditorDialog(owner, title, true, true, editor).run();
  }
}
