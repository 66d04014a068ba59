/*
 * Adds a split panel's orientation, divider position and size, layout flags and resize weight to
 * the definitions of WDependentContainersHolderContext, which runs first through super. Four
 * formats are static and shared by all split panel contexts, while resizeWeight and dividerSize
 * get new formats on each createVariableDefinitions call.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WSplitPanel;

/**
 * Context of a split panel: orientation and divider.
 */
public class WSplitPanelContext extends WDependentContainersHolderContext<WComponentContext, WSplitPanel>
{
  public static final TableFormat VFT_ORIENTATION = new TableFormat(1, 1, "<orientation><I><D=" + Res.get().getString("wOrientation") + ">");
  /**
   * An integer field; this class sets no bounds on it, unlike resizeWeight.
   */
  public static final TableFormat VFT_DIVIDER_LOCATION = new TableFormat(1, 1, "<dividerLocation><I><D=" + Res.get().getString("wDividerLocation") + ">");
  public static final TableFormat VFT_CONTINUOUS_LAYOUT = new TableFormat(1, 1, "<continuousLayout><B><D=" + Res.get().getString("wContinuousLayout") + ">");
  public static final TableFormat VFT_ONE_TOUCH_EXPANDABLE = new TableFormat(1, 1, "<oneTouchExpandable><B><D=" + Res.get().getString("wOneTouchExpandable") + ">");
  
  public WSplitPanelContext(WSplitPanel component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    addComponentPropertyDefinition("orientation", Res.get().getString("wOrientation"), VFT_ORIENTATION);
    addComponentPropertyDefinition("dividerLocation", Res.get().getString("wDividerLocation"), VFT_DIVIDER_LOCATION);
    addComponentPropertyDefinition("continuousLayout", Res.get().getString("wContinuousLayout"), VFT_CONTINUOUS_LAYOUT);
    addComponentPropertyDefinition("oneTouchExpandable", Res.get().getString("wOneTouchExpandable"), VFT_ONE_TOUCH_EXPANDABLE);
    // The only format here with a V tag, which holds the limits 0 and 1; its field is of type E,
    // while dividerSize below is an integer.
    addComponentPropertyDefinition("resizeWeight", Res.get().getString("wResizeWeight"), new TableFormat(1, 1, "<resizeWeight><E><D=" + Res.get().getString("wResizeWeight") + "><V=<L=0 1>>"));
    // Built inline like resizeWeight, so its description is looked up per call rather than at
    // class load.
    addComponentPropertyDefinition("dividerSize", Res.get().getString("wDividerSize"), new TableFormat(1, 1, "<dividerSize><I><D=" + Res.get().getString("wDividerSize") + ">"));
  }
}
