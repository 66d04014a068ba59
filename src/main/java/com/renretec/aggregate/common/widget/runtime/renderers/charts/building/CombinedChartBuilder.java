/*
 * Builds the plot of a combined chart. Each part that is an XY renderer chart with an XY dataset
 * becomes its own XYPlot. The subplots go into a CombinedDomainXYPlot when the composite's key
 * contains "Domain", and into a CombinedRangeXYPlot otherwise. Datasets come from
 * prepareChildDataset, so the provider given to the constructor decides where the parts read their
 * data.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import java.util.List;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.CombinedRangeXYPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.general.Dataset;
import org.jfree.data.xy.XYDataset;

import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Draws each part in a subplot; the subplots share the domain axis (keys with "Domain") or the
 * range axis.
 */
public class CombinedChartBuilder extends CompositeChartBuilder
{
  /**
   * Without a provider, every part's dataset is built from its own bindings.
   */
  public CombinedChartBuilder()
  {
  }
  
  /**
   * A builder over the parts' own data; the editor asks for one without dynamic data (false).
   */
  public CombinedChartBuilder(boolean dynamicData)
  {
  }
  
  /**
   * With a provider, XY renderer parts read their data through it.
   */
  public CombinedChartBuilder(ChartDynamicDataProvider dataProvider)
  {
    super(dataProvider);
  }
  
  @Override
  protected Plot createCompositePlot(WCompositeChart composite, List<WComponentContext> childContexts) throws Exception
  {
    // The test is case-sensitive and matches anywhere in the key, so any key containing "Domain"
    // gives subplots with a shared domain axis.
    boolean domain = composite.getKey().contains("Domain");
    CombinedDomainXYPlot domainPlot = null;
    CombinedRangeXYPlot rangePlot = null;
    for (WComponentContext child : childContexts)
    {
      // Contexts that are not chart contexts, and parts of other chart kinds, are skipped without
      // error and get no subplot.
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
      XYPlot sub = BaseChartBuilder.createXYPlot(part, (XYDataset) dataset);
      if (domain)
      {
        if (domainPlot == null)
        {
          // The first kept part's domain axis becomes the axis the combined plot draws for all
          // subplots.
          domainPlot = new CombinedDomainXYPlot(sub.getDomainAxis());
        }
        domainPlot.add(sub);
      }
      else
      {
        if (rangePlot == null)
        {
          // In the range case the shared axis is a fresh NumberAxis rather than any part's own
          // range axis.
          rangePlot = new CombinedRangeXYPlot(new NumberAxis());
        }
        rangePlot.add(sub);
      }
    }
    if (domain)
    {
      // With no usable parts, an empty combined plot of the chosen kind is returned, so buildChart
      // always gets a plot.
      return domainPlot != null ? domainPlot : new CombinedDomainXYPlot();
    }
    return rangePlot != null ? rangePlot : new CombinedRangeXYPlot();
  }
}
