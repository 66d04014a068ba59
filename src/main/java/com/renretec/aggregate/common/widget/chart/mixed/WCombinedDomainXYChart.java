/*
 * Composite chart whose child XY charts are drawn as subplots sharing the domain (x) axis; it only
 * supplies its key, context class, description, icon and help identifiers.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.widget.Res;

/**
 * XY charts drawn as subplots sharing the domain axis.
 */
public class WCombinedDomainXYChart extends WCompositeChart
{
  public WCombinedDomainXYChart(String name)
  {
    super(name, "combinedDomainXYChart", WCompositeChartContext.class, Res.get().getString("chCombinedDomainXYChart"), "gb_component_combinedDomainXYChart", "ls_widgets_composite_chart");
  }
}
