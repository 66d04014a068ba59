/*
 * Draws a gauge component as a steelseries LinearBargraph, leaving everything except gauge
 * creation to LinearGaugeSwingRenderer.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import eu.hansolo.steelseries.gauges.AbstractGauge;
import eu.hansolo.steelseries.gauges.LinearBargraph;

/**
 * A linear gauge showing the value as a lit bar of LEDs.
 */
public class LinearBargraphGaugeSwingRenderer extends LinearGaugeSwingRenderer
{
  public LinearBargraphGaugeSwingRenderer(WAbstractGaugeContext component, AbstractSwingWidgetEngine engine)
  {
    super(component, engine);
  }
  
  @Override
  public AbstractGauge createRender()
  {
    LinearBargraph gauge = new LinearBargraph();
    // Each render is a new gauge, handed to onlyAfterCreateSynchronizeProperty before it is
    // returned.
    onlyAfterCreateSynchronizeProperty(gauge);
    return gauge;
  }
}
