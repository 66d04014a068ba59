/*
 * Context of an XY bar chart. It adds the base chart data properties, auto-sort, bar margin and
 * shadows to the XY renderer variables. It builds its dataset by taking the XY dataset from
 * WXYAreaChartContext and copying every item into an XYSeriesCollection.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;

/**
 * Context of an XY bar chart: the XY chart variables plus the bar margin and shadows.
 */
public class WXYBarChartContext extends WXYItemRendererContext<WXYBarChart>
{
  public static final TableFormat VFT_MARGIN = new TableFormat(1, 1, "<margin><E><D=" + Res.get().getString("chBarMargin") + "><V=<L=0 1>>");
  public static final TableFormat VFT_SHADOWS_VISIBLE = new TableFormat(1, 1, "<shadowsVisible><B><A=1><D=" + Res.get().getString("chShadowsVisible") + ">");
  
  public WXYBarChartContext(WXYBarChart component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void addDataSourceProperties()
  {
    // The base chart data properties are added before the XY source properties, and autoSort is
    // added after them.
    WBaseChartContext.addDataSourceProperties(this);
    super.addDataSourceProperties();
    addDataPD("autoSort", Res.get().getString("chAutoSort"), VFT_AUTO_SORT);
  }
  
  @Override
  public void addRendererProperties()
  {
    super.addRendererProperties();
    addRendererPD("margin", Res.get().getString("chBarMargin"), VFT_MARGIN);
    addRendererPD("shadowsVisible", Res.get().getString("chShadowsVisible"), VFT_SHADOWS_VISIBLE);
  }
  
  /**
   * Bars need an interval dataset: the series of the XY dataset in a series collection.
   */
  @Override
  public XYDataset buildDataset(WBaseChartContext.ExpressionsList expressionsList)
  {
    // The shared XY builder of WXYAreaChartContext evaluates the series; this method only copies
    // their items into XYSeries.
    XYDataset xy = WXYAreaChartContext.buildDataset(this, expressionsList);
    XYSeriesCollection res = new XYSeriesCollection();
    if (xy == null)
    {
      // No dataset gives an empty collection rather than null.
      return res;
    }
    for (int s = 0; s < xy.getSeriesCount(); s++)
    {
      // The component's autoSort flag decides whether x values are kept sorted; true lets the
      // series hold duplicate x values.
      XYSeries series = new XYSeries(xy.getSeriesKey(s), getComponent().isAutoSort(), true);
      for (int i = 0; i < xy.getItemCount(s); i++)
      {
        series.add(xy.getX(s, i), xy.getY(s, i));
      }
      res.addSeries(series);
    }
    return res;
  }
}
