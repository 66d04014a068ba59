/*
 * Lets a panel's scroll mode be read and set through its context, on top of the container
 * variables. The shared format is filled once by the static block, and createVariableDefinitions
 * registers it after the inherited definitions.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WPanel;

/**
 * Context of a panel: the container variables plus scrolling.
 */
public class WPanelContext<T extends WPanel> extends WContainerContext<WComponentContext, T>
{
  public static final String V_SCROLLING = "scrolling";
  
  public static final TableFormat VFT_SCROLLING = new TableFormat(1, 1);
  
  /**
   * Runs once per class load, after VFT_SCROLLING above already exists, and gives it its single
   * integer field, whose selection values are WPanel's three scrolling constants with labels taken
   * from Res at that moment.
   */
  static
  {
    FieldFormat ff = FieldFormat.create("<" + V_SCROLLING + "><I><D=" + Res.get().getString("wScrolling") + ">");
    ff.addSelectionValue(WPanel.SCROLLING_NEVER, Res.get().getString("wScrollingNever"));
    ff.addSelectionValue(WPanel.SCROLLING_AUTO, Res.get().getString("wScrollingAuto"));
    ff.addSelectionValue(WPanel.SCROLLING_ALWAYS, Res.get().getString("wScrollingAlways"));
    VFT_SCROLLING.addField(ff);
  }
  
  public WPanelContext(T component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    addComponentPropertyDefinition(V_SCROLLING, Res.get().getString("wScrolling"), VFT_SCROLLING);
  }
}
