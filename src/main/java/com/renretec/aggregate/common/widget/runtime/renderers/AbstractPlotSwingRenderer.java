/*
 * Shows one number from the component on a chart plot that a subclass builds. The single dataset
 * is created with the renderer and handed to createPlot, and updateValue writes into it both
 * before the chart is built and on each later change of "value", so the plot redraws from the
 * dataset and the chart is never rebuilt. Any value that is not a Number, including a property
 * that is missing or fails to read, clears the dataset.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import java.awt.Color;

import org.apache.commons.beanutils.PropertyUtils;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Plot;
import org.jfree.data.general.DefaultValueDataset;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * Base of the renderers showing one value on a chart plot (meter, compass): the component's
 * "value" goes to the plot's dataset whenever it changes.
 */
public abstract class AbstractPlotSwingRenderer extends DefaultSwingComponentRenderer<WComponent, WComponentContext, ChartPanel, SwingRendererSupport>
{
  /**
   * Shared by createPlot and updateValue.
   */
  private final DefaultValueDataset dataset = new DefaultValueDataset();
  
  public AbstractPlotSwingRenderer(WComponentContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  protected abstract Plot createPlot(DefaultValueDataset dataset);
  
  @Override
  public ChartPanel createRender()
  {
    // Filled before the plot exists, so the first paint already shows the current value.
    updateValue();
    JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, createPlot(dataset), false);
    // A fully transparent background, together with the non-opaque panel, lets the container show
    // through behind the plot.
    chart.setBackgroundPaint(new Color(0, 0, 0, 0));
    ChartPanel panel = new ChartPanel(chart);
    panel.setOpaque(false);
    // Lowered from the ChartPanel default so that small panels draw the chart at their own size
    // instead of drawing it larger and scaling it down.
    panel.setMinimumDrawWidth(50);
    panel.setMinimumDrawHeight(50);
    return panel;
  }
  
  protected Object property(String name)
  {
    try
    {
      // An unreadable property and any exception thrown by the getter both give null.
      return PropertyUtils.isReadable(getComponent(), name) ? PropertyUtils.getProperty(getComponent(), name) : null;
    }
    catch (Exception ex)
    {
      return null;
    }
  }
  
  protected double number(String name, double def)
  {
    Object v = property(name);
    // Example: a property holding Integer 10 gives 10.0, while the String "10" or null gives def.
    return v instanceof Number ? ((Number) v).doubleValue() : def;
  }
  
  private void updateValue()
  {
    Object v = property("value");
    dataset.setValue(v instanceof Number ? (Number) v : null);
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    // "value" only feeds the dataset and is not passed on to the common property handling.
    if ("value".equals(property))
    {
      updateValue();
      return;
    }
    super.componentPropertyChanged(property);
  }
}
