/*
 * Keeps the state of a data table editor widget: toolbar and vertical-mode flags, a table format,
 * and the edited data table. When fixedFormat is set, setDataTable copies each incoming table into
 * a new table of the stored format, and changing the format or the flag converts the current table
 * the same way. The table is also exposed as "fixedTable", a one-record wrapper whose single field
 * holds it; setting the wrapper applies both its format and its data. Every setter fires a
 * property change, and setDataTable reports both the dataTable and the fixedTable views.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.context.WDataTableEditorContext;

public class WDataTableEditor extends WAbstractComponent
{
  public static final String V_TOOLBAR = "toolbar";
  public static final String V_ALLOW_VERTICAL_MODE = "allowVerticalMode";
  public static final String V_FIXED_FORMAT = "fixedFormat";
  public static final String V_TABLE_FORMAT = "tableFormat";
  
  public static final String V_DATA_TABLE = "dataTable";

  public static final String V_FIXED_TABLE = "fixedTable";
  
  /**
   * The wrapper format has a single table-valued field named fixedTable; createFixedTable writes
   * the edited table into that field.
   */
  public static final TableFormat VF_FIXED_TABLE = new TableFormat();

  private static final TableFormat VF_DATA_TABLE;
  
  static
  {
    FieldFormat fft = FieldFormat.create("<" + V_FIXED_TABLE + "><T><F=N>");
    VF_FIXED_TABLE.addField(fft);

    // One record and one table field with a localized description; this format is used only to
    // create the initial dataTable.
    VF_DATA_TABLE = new TableFormat(1, 1, "<" + V_DATA_TABLE + "><T><D=" + Cres.get().getString("dtDataTable") + ">");
  }

  private boolean toolbar;
  private boolean allowVerticalMode;
  private boolean fixedFormat = false;
  private TableFormat tableFormat = new TableFormat();
  private DataTable dataTable = new DataTable(VF_DATA_TABLE, true);

  public WDataTableEditor(String name)
  {
    super(name, "dataTableEditor", WDataTableEditorContext.class, Cres.get().getString("wDataTableEditor"), "gb_component_dte", "ls_widgets_data_table_editor");
  }

  public boolean isToolbar()
  {
    return toolbar;
  }

  public void setToolbar(boolean toolbar)
  {
    Object oldValue = this.toolbar;
    this.toolbar = toolbar;

    firePropertyChange(V_TOOLBAR, oldValue, toolbar);
  }

  public boolean isAllowVerticalMode()
  {
    return allowVerticalMode;
  }

  public void setAllowVerticalMode(boolean allowVerticalMode)
  {
    Object oldValue = this.allowVerticalMode;
    this.allowVerticalMode = allowVerticalMode;

    firePropertyChange(V_ALLOW_VERTICAL_MODE, oldValue, allowVerticalMode);
  }

  public boolean isFixedFormat()
  {
    return fixedFormat;
  }

  public void setFixedFormat(boolean fixedFormat)
  {
    Object oldValue = this.fixedFormat;
    this.fixedFormat = fixedFormat;

    firePropertyChange(V_FIXED_FORMAT, oldValue, fixedFormat);

    // Turning the flag on converts the current table at once; turning it off leaves the table in
    // its current format.
    convertTableToCurrentFormat();
  }

  public TableFormat getTableFormat()
  {
    return tableFormat;
  }

  public void setTableFormat(TableFormat tableFormat)
  {
    Object oldValue = this.tableFormat;
    // A clone is stored so that later edits to the caller's format do not change the editor; a
    // null argument throws here.
    this.tableFormat = tableFormat.clone();

    firePropertyChange(V_TABLE_FORMAT, oldValue, tableFormat);

    convertTableToCurrentFormat();
  }

  public DataTable getFixedTable()
  {
    // A new wrapper is built on every call; it holds the current table object, not a copy.
    return createFixedTable(dataTable);
  }

  public void setFixedTable(DataTable dataTable)
  {
    // The old wrapper is built before anything changes, so the event carries the previous table.
    DataTable oldFixedTable = createFixedTable(this.dataTable);

    firePropertyChange(V_FIXED_TABLE, oldFixedTable, dataTable);

    // An empty wrapper fires the event but changes nothing. The format is set before the data, so
    // in fixed mode setDataTable copies the new table into the new format.
    if (dataTable.getRecordCount() > 0)
    {
      DataTable dt = dataTable.rec().getDataTable(V_FIXED_TABLE);
      setTableFormat(dt.getFormat());
      setDataTable(dt);
    }
  }

  public DataTable getDataTable()
  {
    return dataTable;
  }

  public void setDataTable(DataTable dataTable)
  {
    if (fixedFormat)
    {
      // In fixed mode the incoming table is replaced by a copy in the stored format, and the rest
      // of the method, including both events, uses that copy.
      DataTable newTable = new DataTable(tableFormat.clone());

      DataTableReplication.copy(dataTable, newTable, true, true, true, true);
      
      dataTable = newTable;
    }

    DataTable oldValue = this.dataTable;
    // A clone is stored, so the table passed in, or its converted copy, stays separate from the
    // editor's table.
    this.dataTable = dataTable.clone();

    firePropertyChange(V_DATA_TABLE, oldValue, dataTable);

    firePropertyChange(V_FIXED_TABLE, createFixedTable(oldValue), createFixedTable(dataTable));
  }

  @Override
  public WDataTableEditor clone()
  {
    WDataTableEditor clone = (WDataTableEditor) super.clone();

    // The table and the format are copied so that the clone and this editor do not share mutable
    // objects.
    clone.dataTable = dataTable != null ? dataTable.clone() : null;
    clone.tableFormat = tableFormat != null ? tableFormat.clone() : null;
    
    return clone;
  }

  @Override
  public boolean shouldSkipPropertyEncoding(String name)
  {
    // dataTable and tableFormat are left out of property encoding; the fixedTable property, which
    // wraps the table, is not excluded here.
    return name.equals(V_DATA_TABLE) || name.equals(V_TABLE_FORMAT) || super.shouldSkipPropertyEncoding(name);
  }

  /**
   * Does nothing when fixedFormat is false. Otherwise it copies the current table into the stored
   * format and reports the replacement.
   */
  private void convertTableToCurrentFormat()
  {
    if (fixedFormat)
    {
      Object oldTable = dataTable;

      DataTable newTable = new DataTable(tableFormat.clone());

      DataTableReplication.copy(dataTable, newTable, true, true, true, true);
      
      dataTable = newTable;

      firePropertyChange(V_DATA_TABLE, oldTable, dataTable);
    }
  }

  private DataTable createFixedTable(DataTable dataTable)
  {
    DataTable fixed = new DataTable(VF_FIXED_TABLE);
    fixed.addRecord();
    // Index 0 is the only field of VF_FIXED_TABLE.
    fixed.rec().setValue(0, dataTable);
    return fixed;
  }
}
