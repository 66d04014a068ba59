/*
 * XY area chart component in which rendererType picks one of four JFreeChart area renderers.
 * Setting the type drops the cached renderer before the change is announced. The next getRenderer
 * then builds the new kind and reapplies the stored renderer settings.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYDifferenceRenderer;
import org.jfree.chart.renderer.xy.XYStepAreaRenderer;

import com.renretec.aggregate.common.widget.Res;

/**
 * XY area chart. The renderer type chooses the JFreeChart renderer: RENDERER_AREA, RENDERER_STACKED,
 * RENDERER_STEP or RENDERER_DIFFERENCE; changing it makes a new renderer with the stored settings.
 */
public class WXYAreaChart extends WXYItemRendererChart
{
  public static final int RENDERER_AREA = 0;
  public static final int RENDERER_STACKED = 1;
  public static final int RENDERER_STEP = 2;
  public static final int RENDERER_DIFFERENCE = 3;
  
  private int rendererType = RENDERER_AREA;
  
  public WXYAreaChart(String name)
  {
    super(name, "xyAreaChart", WXYAreaChartContext.class, Res.get().getString("chXYAreaChart"), "gb_component_xy_area_chart", "ls_widgets_xy_area_chart");
  }
  
  @Override
  protected AbstractXYItemRenderer createRenderer()
  {
    switch (rendererType)
    {
      case RENDERER_STACKED:
        return new StackedXYAreaRenderer2();
      case RENDERER_STEP:
        return new XYStepAreaRenderer();
      case RENDERER_DIFFERENCE:
        return new XYDifferenceRenderer();
      // Any code not matched above, RENDERER_AREA included, gets the plain area renderer.
      default:
        return new XYAreaRenderer();
    }
  }
  
  public int getRendererType()
  {
    return rendererType;
  }
  
  public void setRendererType(int rendererType)
  {
    int old = this.rendererType;
    this.rendererType = rendererType;
    // The reset comes before the event, so a listener that asks for the renderer already gets the
    // new kind.
    resetRenderer();
    firePropertyChange("rendererType", old, rendererType);
  }
}
