/*
 * Supplies the text and horizontal alignment definitions used by text-based contexts and names
 * text as their default property. Unlike the other contexts here, it builds whole
 * VariableDefinition objects once in static fields and adds those same instances to every context
 * through addVariableDefinition. The class's static members are initialized in textual order, and
 * the alignment definition depends on that order.
 */
package com.renretec.aggregate.common.widget.context;

import javax.swing.SwingConstants;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WTextComponent;

/**
 * Context of a text component: the component variables plus text and horizontal alignment. The
 * definitions are shared (they have no getter or setter of their own: the context reads and writes
 * the component property of the same name).
 */
public class WTextComponentContext<C extends Context, T extends WTextComponent> extends WAbstractContext<C, T>
{
  public static final String V_TEXT = "text";
  public static final String V_HORIZONTAL_ALIGNMENT = "horizontalAlignment";
  
  public static final TableFormat VFT_TEXT = new TableFormat(1, 1, "<" + V_TEXT + "><S><F=N><D=" + Res.get().getString("wText") + "><E=text>");
  /**
   * Created empty; the static block below gives it its one field before HORIZONTAL_ALIGNMENT_VD is
   * constructed from it.
   */
  public static final TableFormat VFT_HORIZONTAL_ALIGNMENT = new TableFormat(1, 1);
  
  static
  {
    FieldFormat ff = FieldFormat.create("<" + V_HORIZONTAL_ALIGNMENT + "><I><D=" + Res.get().getString("wHorizontalAlignment") + ">");
    // Stored values are the Swing alignment constants, so a value equal to SwingConstants.CENTER
    // shows the localized center label; LEADING and TRAILING are offered alongside the absolute
    // sides.
    ff.addSelectionValue(SwingConstants.LEFT, Res.get().getString("wAlignLeft"));
    ff.addSelectionValue(SwingConstants.CENTER, Res.get().getString("wAlignCenter"));
    ff.addSelectionValue(SwingConstants.RIGHT, Res.get().getString("wAlignRight"));
    ff.addSelectionValue(SwingConstants.LEADING, Res.get().getString("wAlignLeading"));
    ff.addSelectionValue(SwingConstants.TRAILING, Res.get().getString("wAlignTrailing"));
    VFT_HORIZONTAL_ALIGNMENT.addField(ff);
  }
  
  /**
   * One instance serves all text contexts, so any change made to it would be seen by every context
   * that added it.
   */
  public static final VariableDefinition TEXT_VD = new VariableDefinition(V_TEXT, VFT_TEXT, true, true, Res.get().getString("wText"), ContextUtils.GROUP_DEFAULT);
  
  public static final VariableDefinition HORIZONTAL_ALIGNMENT_VD = new VariableDefinition(V_HORIZONTAL_ALIGNMENT, VFT_HORIZONTAL_ALIGNMENT, true, true, Res.get().getString("wHorizontalAlignment"),
      ContextUtils.GROUP_DEFAULT);
  
  public WTextComponentContext(T component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  public String getDefaultPropertyName()
  {
    return V_TEXT;
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    addVariableDefinition(TEXT_VD);
    addVariableDefinition(HORIZONTAL_ALIGNMENT_VD);
  }
}
