/*
 * Draws a gauge component as a steelseries Radial1Vertical, leaving everything except gauge
 * creation to RadialGaugeSwingRenderer.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import eu.hansolo.steelseries.gauges.AbstractGauge;
import eu.hansolo.steelseries.gauges.Radial1Vertical;

/**
 * A gauge whose scale is an arc over a vertical frame.
 */
public class ArcGaugeSwingRenderer extends RadialGaugeSwingRenderer
{
  public ArcGaugeSwingRenderer(WAbstractGaugeContext component, AbstractSwingWidgetEngine engine)
  {
    super(component, engine);
  }
  
  @Override
  public AbstractGauge createRender()
  {
    Radial1Vertical gauge = new Radial1Vertical();
    // Each render is a new gauge, handed to onlyAfterCreateSynchronizeProperty before it is
    // returned.
    onlyAfterCreateSynchronizeProperty(gauge);
    return gauge;
  }
}
