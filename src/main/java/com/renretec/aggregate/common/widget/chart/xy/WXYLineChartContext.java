/*
 * Describes the variables of an XY line chart, meaning the data source variables and the renderer
 * variables including line and shape visibility. It builds the chart's XY dataset with the same
 * routine the area chart context uses.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import org.jfree.data.xy.XYDataset;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;

/**
 * Context of an XY line chart: the XY chart variables plus whether lines and shapes are drawn.
 */
public class WXYLineChartContext extends WXYItemRendererContext<WXYLineChart>
{
  public static final TableFormat VFT_BASE_LINES_VISIBLE = new TableFormat(1, 1, "<baseLinesVisible><B><A=1><D=" + Res.get().getString("chLinesVisible") + ">");
  public static final TableFormat VFT_BASE_SHAPES_VISIBLE = new TableFormat(1, 1, "<baseShapesVisible><B><D=" + Res.get().getString("chShapesVisible") + ">");
  
  public WXYLineChartContext(WXYLineChart component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void addDataSourceProperties()
  {
    // Properties are added in call order: the shared chart data source ones first, then the XY
    // ones from the superclass, then autoSort, which reuses a format inherited from higher in the
    // hierarchy.
    WBaseChartContext.addDataSourceProperties(this);
    super.addDataSourceProperties();
    addDataPD("autoSort", Res.get().getString("chAutoSort"), VFT_AUTO_SORT);
  }
  
  @Override
  public void addRendererProperties()
  {
    super.addRendererProperties();
    addRendererPD("baseLinesVisible", Res.get().getString("chLinesVisible"), VFT_BASE_LINES_VISIBLE);
    addRendererPD("baseShapesVisible", Res.get().getString("chShapesVisible"), VFT_BASE_SHAPES_VISIBLE);
  }
  
  @Override
  public XYDataset buildDataset(WBaseChartContext.ExpressionsList expressionsList)
  {
    // Delegates to the area chart's static builder with this context, so line and area charts turn
    // the same expressions into datasets the same way.
    return WXYAreaChartContext.buildDataset(this, expressionsList);
  }
}
