package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.widget.Res;

/**
 * XY charts drawn in one plot, each with its own renderer and dataset.
 */
public class WMixedXYChart extends WCompositeChart
{
  public WMixedXYChart(String name)
  {
    super(name, "mixedXYChart", WCompositeChartContext.class, Res.get().getString("chMixedXYChart"), "gb_component_mixedXYChart", "ls_widgets_composite_chart");
  }
}
