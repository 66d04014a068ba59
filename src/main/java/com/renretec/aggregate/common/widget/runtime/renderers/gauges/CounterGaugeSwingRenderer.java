/*
 * Draws a gauge component as a steelseries RadialCounter, leaving everything except gauge creation
 * to RadialGaugeSwingRenderer.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import eu.hansolo.steelseries.gauges.AbstractGauge;
import eu.hansolo.steelseries.gauges.RadialCounter;

/**
 * A round counter whose pointer turns with the value.
 */
public class CounterGaugeSwingRenderer extends RadialGaugeSwingRenderer
{
  public CounterGaugeSwingRenderer(WAbstractGaugeContext component, AbstractSwingWidgetEngine engine)
  {
    super(component, engine);
  }
  
  @Override
  public AbstractGauge createRender()
  {
    RadialCounter gauge = new RadialCounter();
    // Each render is a new gauge, handed to onlyAfterCreateSynchronizeProperty before it is
    // returned.
    onlyAfterCreateSynchronizeProperty(gauge);
    return gauge;
  }
}
