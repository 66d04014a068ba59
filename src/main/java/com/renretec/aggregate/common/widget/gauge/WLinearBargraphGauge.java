/*
 * Sets up the segmented bar gauge under key linearBargraphGauge with the shared gauge context
 * class and resource keys, in a tall default box, 100 wide by 250 high.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.widget.Res;

/**
 * Bar gauge showing the value as lit segments.
 */
public class WLinearBargraphGauge extends WAbstractGauge
{
  public WLinearBargraphGauge(String name)
  {
    super(name, "linearBargraphGauge", WAbstractGaugeContext.class, Res.get().getString("wLinearBargraphGauge"), "gb_component_linearBargraphGauge", "ls_widgets_gauges");
    setWidth(100);
    setHeight(250);
  }
}
