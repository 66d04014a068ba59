/*
 * Sets up the half-circle gauge under key halfRoundGauge with the shared gauge context class and
 * resource keys, sized 200 wide by 120 high by default.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.widget.Res;

/**
 * Gauge on the upper half of a circle.
 */
public class WHalfRoundGauge extends WAbstractGauge
{
  public WHalfRoundGauge(String name)
  {
    super(name, "halfRoundGauge", WAbstractGaugeContext.class, Res.get().getString("wHalfRoundGauge"), "gb_component_halfRoundGauge", "ls_widgets_gauges");
    setWidth(200);
    setHeight(120);
  }
}
