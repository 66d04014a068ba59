/*
 * Configures an arc-shaped gauge under key arcGauge2 with the shared gauge context class and
 * resource keys, defaulting to 200 by 140.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.widget.Res;

/**
 * Gauge drawn on an arc of a circle.
 */
public class WArc2Gauge extends WAbstractGauge
{
  public WArc2Gauge(String name)
  {
    super(name, "arcGauge2", WAbstractGaugeContext.class, Res.get().getString("wArcGauge2"), "gb_component_arcGauge2", "ls_widgets_gauges");
    setWidth(200);
    setHeight(140);
  }
}
