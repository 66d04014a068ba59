/*
 * Turns a single chart component and its context into a JFreeChart. buildChart asks prepareDataset
 * for the dataset, which by default the context builds from the chart's binding expressions, then
 * createPlot picks the plot by component type and wraps it in a chart that is also stored on the
 * component. A dataset of the wrong kind for the plot is replaced by an empty one instead of
 * failing. createXYPlot and createPolarPlot are static so other builders can make the same plots.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.DefaultPolarItemRenderer;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.WPieChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Builds the chart of a single chart component: its dataset (by default from the source data and
 * the chart bindings) drawn in the plot its type calls for: a pie plot for pie charts, an XY plot
 * with the component's item renderer for XY charts (a date axis for time series).
 */
public class BaseChartBuilder extends ChartBuilder
{
  /**
   * A builder over the chart's own data.
   */
  public BaseChartBuilder()
  {
  }
  
  /**
   * A builder over the chart's own data; the editor asks for one without dynamic data (false),
   * which is what every builder of this kind is.
   */
  public BaseChartBuilder(boolean dynamicData)
  {
  }
  
  /**
   * The dataset of the chart.
   */
  protected Dataset prepareDataset(WBaseChartContext chartContext) throws Exception
  {
    // The context must hold a WBaseChart; the cast fails otherwise.
    WBaseChart chart = (WBaseChart) chartContext.getComponent();
    // The context evaluates the chart bindings, turned into an expression list, to make the
    // dataset; subclasses override this method to use another source.
    return chartContext.buildDataset(WBaseChartContext.bindingsExpressionList(chart.getChartBindings()));
  }
  
  @Override
  public JFreeChart buildChart(WComponentContext context, List<WComponentContext> childContexts, boolean firstRender) throws Exception
  {
    WBaseChartContext chartContext = (WBaseChartContext) context;
    WBaseChart component = (WBaseChart) chartContext.getComponent();
    Dataset dataset = prepareDataset(chartContext);
    // The legend flag is passed to the constructor and again to applyCommon with the title and
    // background paint.
    JFreeChart chart = new JFreeChart(component.getTitle(), JFreeChart.DEFAULT_TITLE_FONT, createPlot(component, dataset), component.isLegend());
    applyCommon(chart, component.getTitle(), component.isLegend(), component.getBackgroundPaint());
    // The component keeps the chart it was last built with.
    component.setChart(chart);
    return chart;
  }
  
  /**
   * The plot of the component's type showing the dataset.
   */
  public Plot createPlot(WBaseChart component, Dataset dataset)
  {
    if (component instanceof WPieChart)
    {
      // A non-pie dataset gives an empty pie instead of a failure.
      PieDataset pd = dataset instanceof PieDataset ? (PieDataset) dataset : new DefaultPieDataset();
      PiePlot plot = new PiePlot(pd);
      plot.setCircular(((WPieChart) component).isCircular());
      String format = ((WPieChart) component).getLabelFormat();
      // A null or empty format keeps the plot's default labels.
      if (format != null && format.length() > 0)
      {
        plot.setLabelGenerator(new StandardPieSectionLabelGenerator(format));
      }
      if (component.isTooltips())
      {
        plot.setToolTipGenerator(new StandardPieToolTipGenerator());
      }
      return plot;
    }
    
    // A non-XY dataset gives an empty XY collection.
    XYDataset xy = dataset instanceof XYDataset ? (XYDataset) dataset : new XYSeriesCollection();
    if (component instanceof WXYItemRendererChart)
    {
      return createXYPlot((WXYItemRendererChart) component, xy);
    }
    // XY charts without their own item renderer get plain number axes and a default line-and-shape
    // renderer.
    return new XYPlot(xy, new NumberAxis(), new NumberAxis(), new XYLineAndShapeRenderer());
  }
  
  /**
   * An XY plot of the dataset with the chart's renderer, axis labels and, for time data, a date
   * domain axis.
   */
  public static XYPlot createXYPlot(WXYItemRendererChart component, XYDataset dataset)
  {
    // Time series collections and time-table datasets count as time data and get a date axis.
    boolean time = dataset instanceof TimeSeriesCollection || dataset instanceof TimeTableXYDataset;
    ValueAxis domain = time ? new DateAxis(component.getDomainAxisLabel()) : new NumberAxis(component.getDomainAxisLabel());
    NumberAxis range = new NumberAxis(component.getRangeAxisLabel());
    // Axes fit the data instead of always reaching zero, for example values 90 to 110 are not
    // shown from 0.
    range.setAutoRangeIncludesZero(false);
    if (domain instanceof NumberAxis)
    {
      ((NumberAxis) domain).setAutoRangeIncludesZero(false);
    }
    AbstractXYItemRenderer renderer = component.getRenderer();
    XYItemRenderer r = renderer;
    if (r == null)
    {
      // The default draws lines without shapes at the points.
      r = new XYLineAndShapeRenderer(true, false);
    }
    if (component.isTooltips())
    {
      // Time data gets the time series tooltip format, which shows dates instead of raw
      // milliseconds; the generator is set on the component's own renderer when it has one.
      r.setBaseToolTipGenerator(time ? StandardXYToolTipGenerator.getTimeSeriesInstance() : new StandardXYToolTipGenerator());
    }
    XYPlot plot = new XYPlot(dataset, domain, range, r);
    // Vertical orientation puts the domain axis along the bottom.
    plot.setOrientation(PlotOrientation.VERTICAL);
    return plot;
  }
  
  /**
   * A polar plot of an XY dataset.
   */
  public static PolarPlot createPolarPlot(XYDataset dataset)
  {
    NumberAxis radius = new NumberAxis();
    // The radius axis shows its tick labels.
    radius.setTickLabelsVisible(true);
    return new PolarPlot(dataset, radius, new DefaultPolarItemRenderer());
  }
}
