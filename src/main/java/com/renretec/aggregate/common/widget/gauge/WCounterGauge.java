/*
 * Sets up the rolling-digit counter under key counterGauge with the shared gauge context class and
 * resource keys, sized 200 wide by 80 high by default.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.widget.Res;

/**
 * Counter showing the value as rolling digits.
 */
public class WCounterGauge extends WAbstractGauge
{
  public WCounterGauge(String name)
  {
    super(name, "counterGauge", WAbstractGaugeContext.class, Res.get().getString("wCounterGauge"), "gb_component_counterGauge", "ls_widgets_gauges");
    setWidth(200);
    setHeight(80);
  }
}
