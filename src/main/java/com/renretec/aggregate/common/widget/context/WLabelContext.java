/*
 * Adds a vertical alignment and an icon to the text component variables of a label.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WLabel;

/**
 * Context of a label: text, alignments and icon.
 */
public class WLabelContext extends WTextComponentContext<WComponentContext, WLabel>
{
  /**
   * Variable name of the icon, shared with its format.
   */
  public static final String V_ICON = "icon";
  
  public static final TableFormat VFT_ICON = new TableFormat(1, 1, "<" + V_ICON + "><A><F=N><D=" + Res.get().getString("wIcon") + ">");
  
  public WLabelContext(WLabel component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    // Reuses the single definition instance held by WButtonContext instead of building one, so
    // labels and buttons describe vertical alignment the same way.
    addVariableDefinition(WButtonContext.VERTICAL_ALIGNMENT_VD);
    addComponentPropertyDefinition(V_ICON, Res.get().getString("wIcon"), VFT_ICON);
  }
}
