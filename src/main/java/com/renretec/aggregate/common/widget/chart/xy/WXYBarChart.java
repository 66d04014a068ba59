/*
 * XY chart component drawn with a JFreeChart XYBarRenderer; WXYBarChartContext supplies the series
 * collection its bars are drawn from.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;

import com.renretec.aggregate.common.widget.Res;

/**
 * XY chart drawing its items as bars.
 */
public class WXYBarChart extends WXYItemRendererChart
{
  public WXYBarChart(String name)
  {
    super(name, "xyBarChart", WXYBarChartContext.class, Res.get().getString("chXYBarChart"), "gb_component_xy_bar_chart", "ls_widgets_xy_bar_chart");
  }
  
  @Override
  protected AbstractXYItemRenderer createRenderer()
  {
    return new XYBarRenderer();
  }
}
