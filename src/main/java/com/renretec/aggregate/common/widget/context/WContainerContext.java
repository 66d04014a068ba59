/*
 * Adds a container's layout choice to the common component variables and gives static helpers for
 * both layouts. getLayoutHelper maps a layout constant to the list of constraint variable names a
 * child shows in that layout. isInterference checks whether two children's grid constraints
 * overlap.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WContainer;

/**
 * Context of a container: the component variables plus the layout.
 */
public class WContainerContext<C extends Context, T extends WContainer> extends WAbstractContext<C, T>
{
  /**
   * Variable name shared by the layout definition and by subclasses that remove it.
   */
  public static final String V_LAYOUT = "layout";
  
  public static final TableFormat VFT_LAYOUT = new TableFormat(1, 1);
  
  static
  {
    // The layout field is an integer that accepts either the grid or the absolute constant; the
    // format string also names the grid constant.
    FieldFormat ff = FieldFormat.create("<" + V_LAYOUT + "><I><A=" + WContainer.LAYOUT_GRID + "><D=" + Res.get().getString("wLayout") + ">");
    ff.addSelectionValue(WContainer.LAYOUT_GRID, Res.get().getString("wLayoutGrid"));
    ff.addSelectionValue(WContainer.LAYOUT_ABSOLUTE, Res.get().getString("wLayoutAbsolute"));
    VFT_LAYOUT.addField(ff);
  }
  
  public WContainerContext(T component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    addComponentPropertyDefinition(V_LAYOUT, Res.get().getString("wLayout"), VFT_LAYOUT);
  }
  
  /**
   * Constraint variable names a child shows inside a grid container: cell, span, weights, anchor,
   * fill and the four insets.
   */
  private static final ContainerContextLayoutHelper GRID_HELPER = () -> java.util.Arrays.asList("gridx", "gridy", "gridwidth", "gridheight", "weightx", "weighty", "anchor", "fill", "insetsTop",
      "insetsLeft", "insetsBottom", "insetsRight");
  
  /**
   * Constraint variable names a child shows inside an absolute container.
   */
  private static final ContainerContextLayoutHelper ABSOLUTE_HELPER = () -> java.util.Arrays.asList("xCoordinate", "yCoordinate", "zOrder");
  
  /**
   * Helper of the layout (WContainer.LAYOUT_GRID or LAYOUT_ABSOLUTE).
   */
  public static ContainerContextLayoutHelper getLayoutHelper(int layout)
  {
    // Any value other than LAYOUT_ABSOLUTE, including unknown ones, gets the grid helper.
    return layout == WContainer.LAYOUT_ABSOLUTE ? ABSOLUTE_HELPER : GRID_HELPER;
  }
  
  /**
   * Whether two grid constraints claim a common cell. Absolute constraints never interfere.
   */
  public static boolean isInterference(WConstraints first, WConstraints second)
  {
    // A null argument also fails instanceof, so a null or absolute constraint never interferes
    // with anything.
    if (!(first instanceof WGridConstraints) || !(second instanceof WGridConstraints))
    {
      return false;
    }
    return ((WGridConstraints) first).intersects((WGridConstraints) second);
  }
}
