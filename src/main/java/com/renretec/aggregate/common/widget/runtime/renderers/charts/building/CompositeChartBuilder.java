/*
 * Builds the chart of a composite chart. buildChart casts the context's component to
 * WCompositeChart, asks the subclass for the plot joining the parts, wraps that plot in a
 * JFreeChart and stores both plot and chart on the composite. Subclasses call prepareChildDataset
 * once per part. It reads through the dynamic provider for XY renderer contexts when a provider is
 * set, and otherwise through the part's chart bindings.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Plot;
import org.jfree.data.general.Dataset;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Builds the chart of a composite chart from its part charts (the child contexts): each part's
 * dataset comes from its bindings, or from the dynamic data provider when one is given and the
 * part reads events or variables. The built chart and plot are kept with the composite.
 */
public abstract class CompositeChartBuilder extends ChartBuilder
{
  /**
   * May be null, in which case every part reads its bindings.
   */
  private final ChartDynamicDataProvider dataProvider;
  
  public CompositeChartBuilder()
  {
    this(null);
  }
  
  public CompositeChartBuilder(ChartDynamicDataProvider dataProvider)
  {
    this.dataProvider = dataProvider;
  }
  
  /**
   * The plot joining the parts.
   */
  protected abstract Plot createCompositePlot(WCompositeChart composite, List<WComponentContext> childContexts) throws Exception;
  
  @Override
  public JFreeChart buildChart(WComponentContext context, List<WComponentContext> childContexts, boolean firstRender) throws Exception
  {
    // The context's component must be a WCompositeChart; any other component fails here with a
    // ClassCastException.
    WCompositeChart composite = (WCompositeChart) context.getComponent();
    Plot plot = createCompositePlot(composite, childContexts);
    JFreeChart chart = new JFreeChart(composite.getTitle(), JFreeChart.DEFAULT_TITLE_FONT, plot, composite.isLegend());
    // The constructor has already set the title and legend; applyCommon repeats those settings and
    // adds the background when one is set.
    applyCommon(chart, composite.getTitle(), composite.isLegend(), composite.getBackground());
    // Plot and chart are stored only after the build completes, so an exception from
    // createCompositePlot leaves the composite's previous plot and chart in place.
    composite.setCompositePlot(plot);
    composite.setCompositeChart(chart);
    return chart;
  }
  
  /**
   * The dataset of a part chart.
   */
  protected Dataset prepareChildDataset(WBaseChartContext child) throws Exception
  {
    // Only XY renderer contexts go to the provider; other part kinds read their bindings even when
    // a provider is set.
    if (dataProvider != null && child instanceof WXYItemRendererContext)
    {
      return dataProvider.prepareDataset(child);
    }
    WBaseChart chart = (WBaseChart) child.getComponent();
    // The part's chart bindings are turned into an expression list, and the context builds the
    // dataset from those expressions.
    return child.buildDataset(WBaseChartContext.bindingsExpressionList(chart.getChartBindings()));
  }
}
