/*
 * Builds a time series widget in three steps that share state. buildChart stores the chart,
 * buildTemplate wraps the stored chart with the optional toolbar and stores the template, and
 * buildWidget puts the stored template into a new Widget. Each later step runs the earlier one
 * only when its result is still missing, so calling buildWidget alone is enough.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYLineChart;
import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.component.WRootPanel;

import java.text.MessageFormat;

/**
 * Builds a widget showing one time series line chart: the chart keeps its points aligned to a time unit over a time
 * range (a number of range units), and an optional toolbar of buttons sets the range to one of the given units.
 * Time units are those of the charts: 0 millisecond, 1 second, 2 minute, 3 hour, 4 day, 5 week, 6 month, 7 quarter,
 * 8 year. Call buildChart, then buildTemplate, then buildWidget.
 */
public class TimeSeriesChartBuilder
{
  public static final String CHART = "chart";
  public static final String TOOLBAR = "toolbar";
  public static final String BUTTON_PREFIX = "range";
  
  /**
   * Milliseconds per time unit, indexed by unit number; a month counts as 30 days, a quarter as 90
   * and a year as 365.
   */
  private static final long[] UNIT_MILLIS = { 1L, 1000L, 60000L, 3600000L, 86400000L, 604800000L, 2592000000L, 7776000000L, 31536000000L };
  
  private final int timeUnit;
  private final int rangeUnit;
  private final int rangeCount;
  private final int[] toolbarUnits;
  
  private boolean toolbar;
  private WXYItemRendererChart chart;
  private WidgetTemplate template;
  
  /**
   * @param timeUnit
   *          the unit the points are aligned to
   * @param rangeUnit
   *          the unit of the time range shown
   * @param rangeCount
   *          how many range units are shown
   * @param toolbarUnits
   *          the units offered by the toolbar (one of each)
   */
  public TimeSeriesChartBuilder(int timeUnit, int rangeUnit, int rangeCount, int[] toolbarUnits)
  {
    this.timeUnit = timeUnit;
    this.rangeUnit = rangeUnit;
    this.rangeCount = rangeCount;
    // The array is copied, so later changes to the caller's array leave the toolbar unchanged;
    // null means no toolbar units.
    this.toolbarUnits = toolbarUnits != null ? toolbarUnits.clone() : new int[0];
  }
  
  public void setToolbar(boolean toolbar)
  {
    this.toolbar = toolbar;
  }
  
  public static long getUnitMillis(int unit)
  {
    // Rejects any unit outside 0 to 8, so a bad range unit fails in buildChart and a bad toolbar
    // unit fails in buildTemplate.
    if (unit < 0 || unit >= UNIT_MILLIS.length)
    {
      throw new IllegalArgumentException("Unknown time unit: " + unit);
    }
    return UNIT_MILLIS[unit];
  }
  
  public WXYItemRendererChart buildChart()
  {
    chart = new WXYLineChart(CHART);
    chart.setTimeUnit(timeUnit);
    chart.setEnableTimeRange(true);
    // The range is in milliseconds and computed as a long: rangeCount 2 with rangeUnit 3 gives 2 *
    // 3600000 = 7200000.
    chart.setTimeRange(rangeCount * getUnitMillis(rangeUnit));
    chart.setLegend(true);
    return chart;
  }
  
  /**
   * The template holding the chart (built by buildChart if not yet) and, with the toolbar on, a row of buttons each
   * setting the chart's time range to one of the toolbar units.
   */
  public WidgetTemplate buildTemplate()
  {
    if (chart == null)
    {
      buildChart();
    }
    
    WRootPanel root = new WRootPanel("rootPanel");
    // Each call makes a new template and replaces the stored one, while the chart is reused.
    template = new WidgetTemplate(root);
    
    int row = 0;
    // The toolbar needs both the flag and at least one unit; otherwise the chart alone fills the
    // root panel.
    if (toolbar && toolbarUnits.length > 0)
    {
      WPanel panel = new WPanel(TOOLBAR);
      for (int i = 0; i < toolbarUnits.length; i++)
      {
        int unit = toolbarUnits[i];
        WButton button = new WButton(BUTTON_PREFIX + unit);
        button.setText(MessageFormat.format(Lres.get().getString("timeRangeButton"), Lres.get().getString("timeUnit" + unit)));
        panel.add(button, new WGridConstraints(i, 0));
        
        EvaluationOptions options = new EvaluationOptions(false, true);
        // The binding fires only when this button is clicked, and it sets the chart's timeRange to
        // one unit; for example, button range4 sets 86400000.
        options.setActivator(new Reference("form/" + BUTTON_PREFIX + unit + ":click@"));
        template.addBinding(new Binding("form/" + CHART + ":timeRange", Long.toString(getUnitMillis(unit))), options);
      }
      // The toolbar takes row 0 and row++ moves the chart to row 1; without a toolbar the chart
      // stays in row 0.
      root.add(panel, new WGridConstraints(0, row++, true, false));
    }
    
    root.add(chart, new WGridConstraints(0, row, true, true));
    return template;
  }
  
  public Widget buildWidget(String name, String description)
  {
    if (template == null)
    {
      buildTemplate();
    }
    Widget widget = new Widget(name, description);
    widget.setTemplate(template);
    return widget;
  }
}
