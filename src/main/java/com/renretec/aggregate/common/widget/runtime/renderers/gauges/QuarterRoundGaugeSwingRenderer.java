/*
 * Draws a gauge component as a steelseries Radial1Square, leaving everything except gauge creation
 * to RadialGaugeSwingRenderer.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import eu.hansolo.steelseries.gauges.AbstractGauge;
import eu.hansolo.steelseries.gauges.Radial1Square;

/**
 * A quarter-round gauge in a square frame.
 */
public class QuarterRoundGaugeSwingRenderer extends RadialGaugeSwingRenderer
{
  public QuarterRoundGaugeSwingRenderer(WAbstractGaugeContext component, AbstractSwingWidgetEngine engine)
  {
    super(component, engine);
  }
  
  @Override
  public AbstractGauge createRender()
  {
    Radial1Square gauge = new Radial1Square();
    // Each render is a new gauge, handed to onlyAfterCreateSynchronizeProperty before it is
    // returned.
    onlyAfterCreateSynchronizeProperty(gauge);
    return gauge;
  }
}
