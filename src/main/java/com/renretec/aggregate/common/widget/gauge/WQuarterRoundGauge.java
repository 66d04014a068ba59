/*
 * Sets up the quarter-circle gauge under key quarterRoundGauge with the shared gauge context class
 * and resource keys, in a square default box of 150 by 150.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.widget.Res;

/**
 * Gauge on a quarter of a circle.
 */
public class WQuarterRoundGauge extends WAbstractGauge
{
  public WQuarterRoundGauge(String name)
  {
    super(name, "quarterRoundGauge", WAbstractGaugeContext.class, Res.get().getString("wQuarterRoundGauge"), "gb_component_quarterRoundGauge", "ls_widgets_gauges");
    setWidth(150);
    setHeight(150);
  }
}
