/*
 * Base component for charts built from other XY charts. It keeps title and legend as bound
 * properties that fire change events when set. It accepts only WXYItemRendererChart children. The
 * JFreeChart and Plot built by the runtime are held in transient fields; these are skipped when
 * properties are encoded and cleared on clone, so each copy gets its own built chart.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Plot;

import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.component.WContainer;

/**
 * Chart made of other charts: its children are XY charts whose datasets and renderers the runtime
 * puts into one plot (mixed: one plot with several renderers; combined: subplots sharing an axis).
 * The chart and plot built by the runtime are kept with the component (not saved).
 */
public abstract class WCompositeChart extends WContainer
{
  private String title;
  private boolean legend = true;
  
  /**
   * Transient and skipped by shouldSkipPropertyEncoding: whoever builds the chart sets it, and it
   * is null again after serialization.
   */
  private transient JFreeChart compositeChart;
  private transient Plot compositePlot;
  
  public WCompositeChart(String name, String key, Class contextClass, String description, String iconId, String helpId)
  {
    super(name, key, contextClass, description, iconId, helpId);
    setWidth(400);
    setHeight(300);
  }
  
  /**
   * Only XY item renderer charts may be parts of the composite.
   */
  @Override
  public boolean isAcceptedChildComponentKey(String key)
  {
    try
    {
      // The child key is resolved to its component class, and any subclass of WXYItemRendererChart
      // is accepted; an IllegalArgumentException from the lookup refuses the child instead of
      // failing the caller.
      return WXYItemRendererChart.class.isAssignableFrom(com.renretec.aggregate.common.widget.WidgetComponentFactory.getComponentClass(key));
    }
    catch (IllegalArgumentException ex)
    {
      return false;
    }
  }
  
  public String getTitle()
  {
    return title;
  }
  
  public void setTitle(String title)
  {
    String old = this.title;
    this.title = title;
    firePropertyChange("title", old, title);
  }
  
  public boolean isLegend()
  {
    return legend;
  }
  
  public void setLegend(boolean legend)
  {
    boolean old = this.legend;
    this.legend = legend;
    firePropertyChange("legend", old, legend);
  }
  
  public JFreeChart getCompositeChart()
  {
    return compositeChart;
  }
  
  public void setCompositeChart(JFreeChart compositeChart)
  {
    this.compositeChart = compositeChart;
  }
  
  public Plot getCompositePlot()
  {
    // A plot set explicitly wins; otherwise the plot of the composite chart is used, or null when
    // neither has been set.
    return compositePlot != null ? compositePlot : (compositeChart != null ? compositeChart.getPlot() : null);
  }
  
  public void setCompositePlot(Plot compositePlot)
  {
    this.compositePlot = compositePlot;
  }
  
  @Override
  public boolean shouldSkipPropertyEncoding(String name)
  {
    return name.equals("compositeChart") || name.equals("compositePlot") || super.shouldSkipPropertyEncoding(name);
  }
  
  @Override
  public WCompositeChart clone()
  {
    WCompositeChart clone = (WCompositeChart) super.clone();
    // The copy must not share the built chart and plot with the original; it starts empty and gets
    // its own when built.
    clone.compositeChart = null;
    clone.compositePlot = null;
    return clone;
  }
}
