/*
 * Sets up the round lit-bar gauge under key radialBargraphGauge with the shared gauge context
 * class and resource keys, in a square default box of 200 by 200.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.widget.Res;

/**
 * Round gauge showing the value as a lit bar.
 */
public class WRadialBargraphGauge extends WAbstractGauge
{
  public WRadialBargraphGauge(String name)
  {
    super(name, "radialBargraphGauge", WAbstractGaugeContext.class, Res.get().getString("wRadialBargraphGauge"), "gb_component_radialBargraphGauge", "ls_widgets_gauges");
    setWidth(200);
    setHeight(200);
  }
}
