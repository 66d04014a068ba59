/*
 * Composite chart whose child XY charts are drawn as subplots sharing the range (y) axis; it only
 * passes its identifiers and context class to WCompositeChart.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.widget.Res;

/**
 * XY charts drawn as subplots sharing the range axis.
 */
public class WCombinedRangeXYChart extends WCompositeChart
{
  public WCombinedRangeXYChart(String name)
  {
    super(name, "combinedRangeXYChart", WCompositeChartContext.class, Res.get().getString("chCombinedRangeXYChart"), "gb_component_combinedRangeXYChart", "ls_widgets_composite_chart");
  }
}
