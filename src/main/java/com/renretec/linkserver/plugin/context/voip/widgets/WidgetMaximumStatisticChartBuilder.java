/*
 * Builds a time-series chart widget for one user with one series per phone state from
 * VoipHelper.getPhonesStatsValues. Each series reads the statistics channel at the same position
 * in statisticChannels. build first sets the series on the chart, then binds each series' context
 * by index in the template. It registers the widget through WidgetManager and, when a group is
 * given, adds the widget to that group.
 */
package com.renretec.linkserver.plugin.context.voip.widgets;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.voip.VoipHelper;
import com.renretec.linkserver.plugin.context.voip.builders.VoipWidgetBuilder;
import com.renretec.linkserver.plugin.context.widgets.TimeSeriesChartBuilder;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;
import com.renretec.linkserver.plugin.context.widgets.WidgetsContext;

import java.util.LinkedList;
import java.util.Map;

public class WidgetMaximumStatisticChartBuilder extends VoipWidgetBuilder {

  Group group;
  String variable;
  /**
   * Needs at least as many entries as there are phone states, because createListSeries takes one
   * channel per state by position.
   */
  String[] statisticChannels;

  public WidgetMaximumStatisticChartBuilder(Group group, String name, String description, String variable,
          String... statisticChannels) {
    super(name, description);

    this.group = group;
    this.variable = variable;
    this.statisticChannels = statisticChannels;
  }

  @Override
  public void build(String username) throws ContextException {
    final int[] timeUnits = new int[]{1, 2, 3, 4, 5, 6, 8};

    TimeSeriesChartBuilder builder = new TimeSeriesChartBuilder(
            1, 3, 1, timeUnits);
    builder.setToolbar(true);

    WXYItemRendererChart chart = builder.buildChart();
    chart.setVariableSeries(createListSeries());
    chart.setSource(1);
    WidgetTemplate template = builder.buildTemplate();

    // The number of bindings follows statisticChannels.length, while the number of series follows
    // the number of phone states; binding i targets series i.
    for (int index = 0; index < statisticChannels.length; index++) {
      addBindingForIndex(chart.getName(), template, index);
    }

    Widget widget = builder.buildWidget(getName(), getDescription());
    widget.setValidityExpression("");

    WidgetManager widgetManager = WidgetManager.get();
    WidgetContext widgetContext = widgetManager.create(username, widget);

    // With a null group the widget is created but belongs to no group.
    if (group != null) {
      GroupManager groupManager = GroupManager.get();
      WidgetsContext widgetsContext = widgetManager.getWidgetsContext(username);

      GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
      DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, group.getName());
      // The group is looked up by name and created from the Group object only when absent, so
      // repeated builds reuse an existing group.
      if (defaultGroupContext == null) {
        defaultGroupContext = groupManager.create(widgetGroupsContext, group);
      }

      groupManager.addMember(defaultGroupContext, widgetContext.getPath());
    }
  }

  protected LinkedList<VariableSeries> createListSeries() {
    LinkedList<VariableSeries> listSeries = new LinkedList<VariableSeries>();
    Map<Object, String> stats = VoipHelper.getPhonesStatsValues();

    int index = 0;
    // Series follow the map's value iteration order; with channels {"a","b"}, the first state
    // reads "{statistics/a}" and the second reads "{statistics/b}".
    for (String stat : stats.values()) {
      String expr = "{statistics/" + statisticChannels[index++] + "}";
      
      // Passes 2, the same value the min/max/avg builder uses for its series labelled maximum.
      listSeries.add(new VariableSeries(stat,
          "", variable, expr,
          2,
          false, 0));
    }
    
    return listSeries;
  }
  
  protected void addBindingForIndex(String chartName, WidgetTemplate template, int index) {
    // For chart name "c" and index 0, the target is "form/c:variableSeries$context[0]", bound to
    // the expression "{.:}".
    Binding b = new Binding("form/"
            + chartName + ":" + "variableSeries" + "$" + "context" + "[" + index + "]", "{.:}");
    template.addBinding(b, new EvaluationOptions(true, false));
  }
}
