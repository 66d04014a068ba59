/*
 * Builds, for one user at a time, a widget with a single XY line chart of one IP SLA statistics
 * channel, drawn as three series that aggregate the same expression as minimum, average and
 * maximum. The variable and the channel are fixed when the builder is made, so one builder always
 * yields widgets for exactly that channel. buildContext puts the chart in a root panel and wraps
 * it in a template. It binds each series' context to the context the widget is opened on, then
 * hands the widget to WidgetManager to create it under the given username.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.aggregate.common.widget.chart.xy.WXYLineChart;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.GroupedResourceBuilder;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

import java.util.LinkedList;
import java.util.List;

/**
 * Each user's widget charting the minimum, average and maximum of one IP SLA statistics channel over time, for
 * the device it is opened on.
 */
public class IpSlaStatisticChartBuilder extends GroupedResourceBuilder
{
  /**
   * Names the chart component and is also part of every binding target below, so both uses change
   * together.
   */
  private static final String CHART = "chart";
  
  private final String variable;
  private final String channel;
  
  public IpSlaStatisticChartBuilder(Group group, String name, String description, String variable, String channel)
  {
    // The resource is placed under the widgets path, labelled as a widget and grouped in the IP
    // SLA category under the builder's group.
    super(ContextUtils.widgetsContextPath("%"), name, Cres.get().getString("widget"), IpSlaHelper.IP_SLA_CATEGORY, IpSlaHelper.IP_SLA_DESCRIPTION, description, group, true);
    this.variable = variable;
    this.channel = channel;
  }
  
  @Override
  public EditableChildContext buildContext(String username) throws ContextException
  {
    WXYLineChart chart = new WXYLineChart(CHART);
    
    // For channel "rtt" this gives "{statistics/rtt}"; all three series read this one expression
    // and differ only in aggregation.
    String expression = "{statistics/" + channel + "}";
    List<VariableSeries> series = new LinkedList<VariableSeries>();
    // The aggregation of a series: 1 minimum, 0 average, 2 maximum
    series.add(new VariableSeries(Cres.get().getString("minimum"), "", variable, expression, 1, false, 0));
    series.add(new VariableSeries(Cres.get().getString("average"), "", variable, expression, 0, false, 0));
    series.add(new VariableSeries(Cres.get().getString("maximum"), "", variable, expression, 2, false, 0));
    chart.setVariableSeries(series);
    chart.setSource(1);
    
    WRootPanel root = new WRootPanel("rootPanel");
    root.add(chart, new WGridConstraints(0, 0, true, true));
    
    WidgetTemplate template = new WidgetTemplate(root);
    // Binding targets are positional, so this loop must follow the order of the series list; with
    // three series it binds indexes 0, 1 and 2.
    for (int index = 0; index < series.size(); index++)
    {
      // Each series charts the device the widget is opened on
      Binding b = new Binding("form/" + CHART + ":" + "variableSeries" + "$" + "context" + "[" + index + "]", "{.:}");
      template.addBinding(new ExtendedBinding(b, new EvaluationOptions(true, false)));
    }
    
    Widget widget = new Widget(getName(), getDescription());
    widget.setTemplate(template);
    // IpSlaHelper derives the validity expression from this builder's name.
    widget.setValidityExpression(IpSlaHelper.getWidgetValidityExpression(getName()));
    
    // The builder keeps no reference to the widget; the created context is returned to the caller.
    return WidgetManager.get().create(username, widget);
  }
}
