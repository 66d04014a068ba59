/*
 * Pie chart component. It binds the fields series and value through the shared bindings format. It
 * adds two plot options, circularity and the slice label pattern, and each setter fires a property
 * change. Both options are exposed to the context as renderer variables.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;

/**
 * Pie chart: one slice per distinct series value of the source records, sized by the sum of their
 * values (bindings "series" and "value").
 */
public class WPieChart extends WBaseChart
{
  /**
   * Static, so getChartBindingsFormat returns one shared instance whose field names are the keys
   * WPieChartContext.buildDataset reads.
   */
  public static final TableFormat BINDINGS_FORMAT = createBindingsFormat("series", "value");
  
  private boolean circular = true;
  /**
   * With the default, a slice with series Sales and value 42 is labelled "Sales = 42".
   */
  private String labelFormat = "{0} = {1}";
  
  public WPieChart(String name)
  {
    super(name, "pieChart", WPieChartContext.class, Res.get().getString("chPieChart"), "gb_component_pie_chart", "ls_widgets_pie_chart");
  }
  
  @Override
  public TableFormat getChartBindingsFormat()
  {
    return BINDINGS_FORMAT;
  }
  
  public boolean isCircular()
  {
    return circular;
  }
  
  public void setCircular(boolean circular)
  {
    boolean old = this.circular;
    this.circular = circular;
    firePropertyChange("circular", old, circular);
  }
  
  /**
   * Slice label pattern: {0} the series, {1} the value, {2} the percentage.
   */
  public String getLabelFormat()
  {
    return labelFormat;
  }
  
  public void setLabelFormat(String labelFormat)
  {
    String old = this.labelFormat;
    this.labelFormat = labelFormat;
    firePropertyChange("labelFormat", old, labelFormat);
  }
}
