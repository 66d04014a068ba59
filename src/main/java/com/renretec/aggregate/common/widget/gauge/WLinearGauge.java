/*
 * Sets up the filled bar gauge under key linearGauge with the shared context class but its own
 * resource keys rather than the shared gauge ones, sized 100 by 250.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.widget.Res;

/**
 * Bar gauge filled up to the value.
 */
public class WLinearGauge extends WAbstractGauge
{
  public WLinearGauge(String name)
  {
    super(name, "linearGauge", WAbstractGaugeContext.class, Res.get().getString("wLinearGauge"), "gb_component_linear_gauge", "ls_widgets_linear_gauge");
    setWidth(100);
    setHeight(250);
  }
}
