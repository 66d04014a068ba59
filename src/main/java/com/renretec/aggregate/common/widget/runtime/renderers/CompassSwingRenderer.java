/*
 * Renders the component as a compass plot. The base class supplies the value dataset and hosts the
 * plot; this subclass only chooses which plot type is built over that dataset.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import org.jfree.chart.plot.CompassPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.data.general.DefaultValueDataset;

import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A compass whose needle points at the component's value, in degrees.
 */
public class CompassSwingRenderer extends AbstractPlotSwingRenderer
{
  public CompassSwingRenderer(WComponentContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  protected Plot createPlot(DefaultValueDataset dataset)
  {
    // The compass needle is driven by the dataset's single value.
    return new CompassPlot(dataset);
  }
}
