/*
 * Exposes a button component's settings as context variables and declares its click event. The
 * static block fills the vertical-alignment format with its three selectable values before
 * VERTICAL_ALIGNMENT_VD is built from it, because static initializers run in text order. The
 * constructor registers the click event after the superclass constructor returns.
 * createVariableDefinitions extends the inherited set with alignment, icon and an operations table
 * whose getter and setter read and write the wrapped component directly.
 */
package com.renretec.aggregate.common.widget.context;

import javax.swing.SwingConstants;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WButton;

/**
 * Context of a button: text, alignments, icon, operations and the "click" event that the runtime
 * fires when the button is pressed (bindings use "form/button1:click@" as activator).
 */
public class WButtonContext<T extends WButton> extends WTextComponentContext<WComponentContext, T>
{
  public static final String V_VERTICAL_ALIGNMENT = "verticalAlignment";
  public static final String V_ICON = "icon";
  public static final String V_OPERATIONS = "operations";
  
  public static final String E_CLICK = "click";
  
  /**
   * One record with one field. The field is added in the static block below, not in this
   * constructor.
   */
  public static final TableFormat VFT_VERTICAL_ALIGNMENT = new TableFormat(1, 1);
  public static final TableFormat VFT_ICON = new TableFormat(1, 1, "<" + V_ICON + "><A><F=N><D=" + Res.get().getString("wIcon") + ">");
  /**
   * Allows zero to unlimited records with one string per operation, so an empty table means the
   * button has no operations.
   */
  public static final TableFormat VFT_OPERATIONS = new TableFormat(0, Integer.MAX_VALUE, "<operation><S><D=" + Res.get().getString("wOperation") + ">");
  
  static
  {
    FieldFormat ff = FieldFormat.create("<" + V_VERTICAL_ALIGNMENT + "><I><D=" + Res.get().getString("wVerticalAlignment") + ">");
    ff.addSelectionValue(SwingConstants.TOP, Res.get().getString("wAlignTop"));
    ff.addSelectionValue(SwingConstants.CENTER, Res.get().getString("wAlignCenter"));
    ff.addSelectionValue(SwingConstants.BOTTOM, Res.get().getString("wAlignBottom"));
    VFT_VERTICAL_ALIGNMENT.addField(ff);
  }
  
  /**
   * Declared after the static block so that the format already holds its field and selection
   * values when this definition is created.
   */
  public static final VariableDefinition VERTICAL_ALIGNMENT_VD = new VariableDefinition(V_VERTICAL_ALIGNMENT, VFT_VERTICAL_ALIGNMENT, true, true, Res.get().getString("wVerticalAlignment"),
      ContextUtils.GROUP_DEFAULT);
  
  public WButtonContext(T component, WidgetTemplate widget)
  {
    super(component, widget);
    addEventDefinition(new EventDefinition(E_CLICK, TableFormat.EMPTY_FORMAT, Res.get().getString("wClick"), ContextUtils.GROUP_DEFAULT));
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    // Inherited text-component definitions come first; these three are added on top of them.
    addVariableDefinition(VERTICAL_ALIGNMENT_VD);
    addComponentPropertyDefinition(V_ICON, Res.get().getString("wIcon"), VFT_ICON);
    addVariableDefinition(new OperationsDefinition());
  }
  
  /**
   * The button's operations as a table with one operation per record.
   */
  private class OperationsDefinition extends VariableDefinition
  {
    OperationsDefinition()
    {
      super(V_OPERATIONS, VFT_OPERATIONS, true, true, Res.get().getString("wOperations"), ContextUtils.GROUP_DEFAULT);
      // Builds a fresh table on every read, with one record per operation in the order the
      // component returns them; for example, operations a and b give two records.
      setGetter((con, def, caller, request) -> {
        com.renretec.aggregate.common.datatable.DataTable res = new com.renretec.aggregate.common.datatable.DataTable(VFT_OPERATIONS);
        for (String op : getComponent().getOperations())
        {
          res.addRecord().addString(op);
        }
        return res;
      });
      setSetter((con, def, caller, request, value) -> {
        // Takes the first field of each record in record order. A table with zero records passes
        // an empty list, which clears the operations.
        java.util.List<String> ops = new java.util.LinkedList<String>();
        for (com.renretec.aggregate.common.datatable.DataRecord rec : value)
        {
          ops.add(rec.getString(0));
        }
        getComponent().setOperations(ops);
        return true;
      });
    }
  }
}
