/*
 * Builds the single XYPlot of a mixed chart, taking parts in child-context order. The first usable
 * part, an XY renderer chart with an XY dataset, supplies the plot through
 * BaseChartBuilder.createXYPlot. Each later part adds its dataset and renderer at the next index,
 * so all parts draw on the same axes.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import java.util.List;

import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.Dataset;
import org.jfree.data.xy.XYDataset;

import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Draws the parts in one plot: the first part's plot, with each further part's dataset and
 * renderer added at the next index.
 */
public class MixedChartBuilder extends CompositeChartBuilder
{
  public MixedChartBuilder()
  {
  }
  
  public MixedChartBuilder(ChartDynamicDataProvider dataProvider)
  {
    super(dataProvider);
  }
  
  @Override
  protected Plot createCompositePlot(WCompositeChart composite, List<WComponentContext> childContexts) throws Exception
  {
    XYPlot plot = null;
    // Counts kept parts only, and the first kept part fills index 0 through createXYPlot. For
    // example, if usable parts A, B and C come with an unusable part between A and B, then B lands
    // at 1 and C at 2.
    int index = 0;
    for (WComponentContext child : childContexts)
    {
      if (!(child instanceof WBaseChartContext) || !(child.getComponent() instanceof WXYItemRendererChart))
      {
        continue;
      }
      WXYItemRendererChart part = (WXYItemRendererChart) child.getComponent();
      Dataset dataset = prepareChildDataset((WBaseChartContext) child);
      if (!(dataset instanceof XYDataset))
      {
        continue;
      }
      if (plot == null)
      {
        plot = BaseChartBuilder.createXYPlot(part, (XYDataset) dataset);
      }
      else
      {
        plot.setDataset(index, (XYDataset) dataset);
        // Later parts bring their own renderer, but no axis is mapped for them, so they use the
        // plot's primary axes.
        plot.setRenderer(index, part.getRenderer());
      }
      index++;
    }
    // With no usable parts, an empty XYPlot is returned instead of null.
    return plot != null ? plot : new XYPlot();
  }
}
