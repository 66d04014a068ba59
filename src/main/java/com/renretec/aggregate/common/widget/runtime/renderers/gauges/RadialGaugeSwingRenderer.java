/*
 * Renders a gauge widget as a SteelSeries Radial gauge. createRender builds the gauge and copies
 * every gauge variable onto it before returning. stop runs the shared shutdown and then stops LCD
 * blinking.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import eu.hansolo.steelseries.gauges.AbstractGauge;
import eu.hansolo.steelseries.gauges.AbstractRadial;
import eu.hansolo.steelseries.gauges.Radial;

public class RadialGaugeSwingRenderer extends AbstractGaugeSwingRenderer
{
  public RadialGaugeSwingRenderer(WAbstractGaugeContext component, AbstractSwingWidgetEngine engine)
  {
    super(component, engine);
  }

  @Override
  public AbstractGauge createRender()
  {
    Radial gauge = new Radial();
    // Properties are synchronized before the gauge is returned, so it starts with the component's
    // current values.
    onlyAfterCreateSynchronizeProperty(gauge);
    return gauge;
  }
  
  @Override
  public void stop()
  {
    // The inherited shutdown of glow, LEDs, peak timer and glow timer runs before the LCD step
    // below.
    super.stop();
    AbstractGauge ren = getRender();
    // Subclasses may render non-radial gauges (e.g. linear ones)
    if (ren instanceof AbstractRadial)
      ((AbstractRadial)ren).setLcdBlinking(false);
  }
  
}
