/*
 * Renders a gauge widget as a SteelSeries Linear gauge and reuses the radial renderer's lifecycle.
 * createRender builds the gauge and copies all gauge properties onto it. stop adds LCD blinking
 * shutdown after the inherited stop.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import eu.hansolo.steelseries.gauges.AbstractGauge;
import eu.hansolo.steelseries.gauges.AbstractLinear;
import eu.hansolo.steelseries.gauges.Linear;

public class LinearGaugeSwingRenderer extends RadialGaugeSwingRenderer
{
  public LinearGaugeSwingRenderer(WAbstractGaugeContext component, AbstractSwingWidgetEngine engine)
  {
    super(component, engine);
  }

  @Override
  public AbstractGauge createRender()
  {
    Linear gauge = new Linear();
    onlyAfterCreateSynchronizeProperty(gauge);
    return gauge;
  }
  
  @Override
  public void stop()
  {
    super.stop();
    // The render created by createRender here is a Linear gauge, so this class stops its LCD
    // blinking itself.
    AbstractGauge ren = getRender();
    ((AbstractLinear)ren).setLcdBlinking(false);
  }
  
}
