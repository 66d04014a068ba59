/*
 * Draws a gauge component as a steelseries RadialBargraph, leaving everything except gauge
 * creation to RadialGaugeSwingRenderer.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import eu.hansolo.steelseries.gauges.AbstractGauge;
import eu.hansolo.steelseries.gauges.RadialBargraph;

/**
 * A round gauge showing the value as a lit bar of LEDs.
 */
public class RadialBargraphGaugeSwingRenderer extends RadialGaugeSwingRenderer
{
  public RadialBargraphGaugeSwingRenderer(WAbstractGaugeContext component, AbstractSwingWidgetEngine engine)
  {
    super(component, engine);
  }
  
  @Override
  public AbstractGauge createRender()
  {
    RadialBargraph gauge = new RadialBargraph();
    // Each render is a new gauge, handed to onlyAfterCreateSynchronizeProperty before it is
    // returned.
    onlyAfterCreateSynchronizeProperty(gauge);
    return gauge;
  }
}
