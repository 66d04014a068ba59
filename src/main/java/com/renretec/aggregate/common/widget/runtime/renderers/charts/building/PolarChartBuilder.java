/*
 * Builds a polar plot from a chart's dataset through createPolarPlot, with no dynamic data
 * provider.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import org.jfree.chart.plot.Plot;
import org.jfree.data.general.Dataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

import com.renretec.aggregate.common.widget.chart.WBaseChart;

/**
 * Builds a polar chart: the XY dataset drawn around a centre (x the angle, y the radius).
 */
public class PolarChartBuilder extends BaseChartBuilder
{
  /**
   * A builder over the chart's own data.
   */
  public PolarChartBuilder()
  {
  }
  
  /**
   * A builder over the chart's own data; the editor asks for one without dynamic data (false),
   * which is what every builder of this kind is.
   */
  public PolarChartBuilder(boolean dynamicData)
  {
  }
  
  @Override
  public Plot createPlot(WBaseChart component, Dataset dataset)
  {
    // Datasets that are not XY datasets, null included, are replaced by an empty
    // XYSeriesCollection, so the chart is drawn with no points instead of failing.
    return createPolarPlot(dataset instanceof XYDataset ? (XYDataset) dataset : new XYSeriesCollection());
  }
}
