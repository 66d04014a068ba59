/*
 * Draws a gauge component as a steelseries Radial2Top, leaving everything except gauge creation to
 * RadialGaugeSwingRenderer.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import eu.hansolo.steelseries.gauges.AbstractGauge;
import eu.hansolo.steelseries.gauges.Radial2Top;

/**
 * A half-round gauge with its scale along the top.
 */
public class HalfRoundGaugeSwingRenderer extends RadialGaugeSwingRenderer
{
  public HalfRoundGaugeSwingRenderer(WAbstractGaugeContext component, AbstractSwingWidgetEngine engine)
  {
    super(component, engine);
  }
  
  @Override
  public AbstractGauge createRender()
  {
    Radial2Top gauge = new Radial2Top();
    // Each render is a new gauge, handed to onlyAfterCreateSynchronizeProperty before it is
    // returned.
    onlyAfterCreateSynchronizeProperty(gauge);
    return gauge;
  }
}
