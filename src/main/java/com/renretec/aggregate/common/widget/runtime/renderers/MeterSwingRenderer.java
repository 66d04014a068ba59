/*
 * Shows a JFreeChart MeterPlot over the dataset handed to createPlot. The dial range comes from
 * the component's minimum and maximum, and the units text from its units property. Later changes
 * to those three properties are applied to the existing plot instead of building a new one.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import org.jfree.chart.plot.MeterPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.data.Range;
import org.jfree.data.general.DefaultValueDataset;

import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A dial meter of the component's value between its minimum and maximum, with its units.
 */
public class MeterSwingRenderer extends AbstractPlotSwingRenderer
{
  public MeterSwingRenderer(WComponentContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  protected Plot createPlot(DefaultValueDataset dataset)
  {
    MeterPlot plot = new MeterPlot(dataset);
    double min = number("minimum", 0);
    double max = number("maximum", 100);
    // A dial range must be wider than zero, so a maximum not above the minimum gives a range one
    // wide: minimum 50 and maximum 40 becomes 50 to 51.
    plot.setRange(new Range(min, max > min ? max : min + 1));
    Object units = property("units");
    if (units instanceof String)
    {
      plot.setUnits((String) units);
    }
    return plot;
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    if ("minimum".equals(property) || "maximum".equals(property) || "units".equals(property))
    {
      MeterPlot plot = (MeterPlot) getRender().getChart().getPlot();
      double min = number("minimum", 0);
      double max = number("maximum", 100);
      plot.setRange(new Range(min, max > min ? max : min + 1));
      Object units = property("units");
      // Unlike at creation, a non-string units value here sets an empty string, which clears units
      // shown before.
      plot.setUnits(units instanceof String ? (String) units : "");
      return;
    }
    super.componentPropertyChanged(property);
  }
}
