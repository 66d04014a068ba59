/*
 * Turns a chart component's context, plus the contexts of its part charts, into a JFreeChart
 * wrapped in a ChartPanel. Subclasses build the chart in buildChart, and the base class only wraps
 * and bounds the panel. applyCommon sets the title, legend visibility and background on a freshly
 * built chart. handleLegendProperties reacts to a changed property whose name starts with "legend"
 * by making the built chart redraw.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import java.util.List;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.title.LegendTitle;

import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Builds the chart of a chart component (and its part charts, for composites) into a chart panel;
 * the built chart is kept with the component.
 */
public abstract class ChartBuilder
{
  /**
   * The chart of the component, in a new panel.
   * 
   * @param firstRender
   *          true for the build when the renderer starts, false for rebuilds after changes
   */
  public ChartPanel buildChartPanel(WComponentContext context, List<WComponentContext> childContexts, boolean firstRender) throws Exception
  {
    JFreeChart chart = buildChart(context, childContexts, firstRender);
    // A null chart from buildChart gives a null panel rather than an empty one, so callers must
    // check the result.
    if (chart == null)
    {
      return null;
    }
    // In ChartPanel's argument order this turns off the properties entry and turns on save, print,
    // zoom and tooltips.
    ChartPanel panel = new ChartPanel(chart, false, true, true, true, true);
    // The chart is drawn at the panel's real size only between 10x10 and 4000x3000 pixels. Outside
    // that range ChartPanel draws at the nearest limit and scales the image to fit.
    panel.setMinimumDrawWidth(10);
    panel.setMinimumDrawHeight(10);
    panel.setMaximumDrawWidth(4000);
    panel.setMaximumDrawHeight(3000);
    return panel;
  }
  
  public abstract JFreeChart buildChart(WComponentContext context, List<WComponentContext> childContexts, boolean firstRender) throws Exception;
  
  /**
   * Applies a changed legend setting of the component to its built chart.
   */
  public static void handleLegendProperties(String property, JFreeChart chart)
  {
    // Null input and property names that do not start with "legend", such as "title", are ignored.
    if (chart == null || property == null || !property.startsWith("legend"))
    {
      return;
    }
    LegendTitle legend = chart.getLegend();
    if (legend != null)
    {
      // Only a chart that has a legend is touched; fireChartChanged notifies the chart's
      // listeners, so a panel showing it repaints.
      chart.fireChartChanged();
    }
  }
  
  /**
   * Sets the title, legend and background of a built chart.
   */
  protected static void applyCommon(JFreeChart chart, String title, boolean legend, java.awt.Paint background)
  {
    chart.setTitle(title);
    // A chart built without a legend returns null here, so the flag only shows or hides an
    // existing legend and never adds one.
    if (chart.getLegend() != null)
    {
      chart.getLegend().setVisible(legend);
    }
    // A null background keeps the chart's default paint.
    if (background != null)
    {
      chart.setBackgroundPaint(background);
    }
  }
}
