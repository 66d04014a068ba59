/*
 * Declares the XY line chart component: it passes its type key, context class, description, icon
 * id and help id up to the item-renderer chart base, and supplies the renderer that draws the
 * series.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

import com.renretec.aggregate.common.widget.Res;

/**
 * XY line chart drawn with lines and, optionally, shapes at the items.
 */
public class WXYLineChart extends WXYItemRendererChart
{
  public WXYLineChart(String name)
  {
    super(name, "xyLineChart", WXYLineChartContext.class, Res.get().getString("chXYLineChart"), "gb_component_xy_line_chart", "ls_widgets_xy_line_chart");
  }
  
  @Override
  protected AbstractXYItemRenderer createRenderer()
  {
    // JFreeChart's two arguments are lines visible and shapes visible, so by default series are
    // drawn as connected lines with no shapes at the items.
    return new XYLineAndShapeRenderer(true, false);
  }
}
