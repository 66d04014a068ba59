/*
 * Reuses the dial gauge's layers and context under its own key, replacing the default view with a
 * partial one and lowering the default height to 120.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.widget.Res;

/**
 * Simple gauge showing the upper half of its dial.
 */
public class WArcGauge extends WSimpleGauge
{
  public WArcGauge(String name)
  {
    super(name, "arcGauge", Res.get().getString("wArcGauge"));
    setView(new SimpleGaugeView(0, 0, 1, 0.5));
    setHeight(120);
  }
}
