/*
 * Context of a composite chart. It adds title and legend, as chart-group properties, to the
 * container variables. It removes the layout constraint variables of each accepted child chart,
 * because a child is drawn as a plot of the composite rather than laid out as a component.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;

/**
 * Context of a composite chart: the container variables plus title and legend.
 */
public class WCompositeChartContext<C extends Context, T extends WCompositeChart> extends WContainerContext<C, T>
{
  public WCompositeChartContext(T component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // The container variables are defined first, and the chart's title and legend are added after
    // them.
    super.createVariableDefinitions();
    addComponentPropertyDefinition("title", Res.get().getString("chTitle"), WBaseChartContext.VFT_TITLE, WBaseChartContext.GROUP_CHART);
    addComponentPropertyDefinition("legend", Res.get().getString("chLegend"), WBaseChartContext.VFT_LEGEND, WBaseChartContext.GROUP_CHART);
  }
  
  /**
   * A chart taken into the composite chart is one of its plots, not placed in a layout: its
   * constraint variables go.
   */
  @Override
  public void editAcceptedChildVariables(WComponentContext child)
  {
    child.resetConstraintsVD(0);
  }
}
