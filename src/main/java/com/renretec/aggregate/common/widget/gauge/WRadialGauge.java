/*
 * Sets up the pointer gauge under key radialGauge with its own resource keys; no size is set here,
 * so it keeps the base class's default.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.widget.Res;

/**
 * Round gauge with a pointer.
 */
public class WRadialGauge extends WAbstractGauge
{
  public WRadialGauge(String name)
  {
    super(name, "radialGauge", WAbstractGaugeContext.class, Res.get().getString("wRadialGauge"), "gb_component_radial_gauge", "ls_widgets_radial_gauge");
  }
}
