/*
 * Builds a time-series chart widget for one user that plots a single statistics channel as three
 * series, labelled minimum, average and maximum. build sets the series on the chart, binds the
 * context of each series by index in the template, and creates the widget through WidgetManager.
 * When a group is given, the widget is added to that group, and the group is created first if no
 * group of that name exists.
 */
package com.renretec.linkserver.plugin.context.voip.widgets;

import com.renretec.aggregate.common.Cres;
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
import com.renretec.linkserver.plugin.context.voip.builders.VoipWidgetBuilder;
import com.renretec.linkserver.plugin.context.widgets.TimeSeriesChartBuilder;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;
import com.renretec.linkserver.plugin.context.widgets.WidgetsContext;

import java.util.LinkedList;

public class WidgetMinMaxAvgStatisticChartBuilder extends VoipWidgetBuilder {

  Group group;
  String variable;
  /**
   * One channel feeds all three series; they differ only in label and in the numeric argument
   * passed to VariableSeries.
   */
  String statisticChannel;

  public WidgetMinMaxAvgStatisticChartBuilder(Group group, String name, String description, String variable,
          String statisticChannel) {
    super(name, description);

    this.group = group;
    this.variable = variable;
    this.statisticChannel = statisticChannel;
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

    // The bound of 3 matches the three series added in createListSeries; adding or removing a
    // series means changing this count too.
    for (int index = 0; index < 3; index++) {
      addBindingForIndex(chart.getName(), template, index);
    }

    Widget widget = builder.buildWidget(getName(), getDescription());
    widget.setValidityExpression("");

    WidgetManager widgetManager = WidgetManager.get();
    WidgetContext widgetContext = widgetManager.create(username, widget);

    // With a null group the widget is created but not added to any group.
    if (group != null) {
      GroupManager groupManager = GroupManager.get();
      WidgetsContext widgetsContext = widgetManager.getWidgetsContext(username);

      GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
      DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, group.getName());
      // Looking the group up by name first lets repeated builds reuse a group instead of creating
      // a duplicate.
      if (defaultGroupContext == null) {
        defaultGroupContext = groupManager.create(widgetGroupsContext, group);
      }

      groupManager.addMember(defaultGroupContext, widgetContext.getPath());
    }
  }

  protected LinkedList<VariableSeries> createListSeries() {
    LinkedList<VariableSeries> listSeries = new LinkedList<VariableSeries>();

    // For channel "x" all three series evaluate "{statistics/x}".
    String expr = "{statistics/" + statisticChannel + "}";

    // List order (minimum, average, maximum) sets the indices 0 to 2 used by the bindings; the
    // numeric arguments 1, 0 and 2 are separate values and do not follow that order.
    listSeries.add(new VariableSeries(Cres.get().getString("minimum"),
            "", variable, expr,
            1,
            false, 0));    
    listSeries.add(new VariableSeries(Cres.get().getString("average"),
            "", variable, expr,
            0,
            false, 0));
    listSeries.add(new VariableSeries(Cres.get().getString("maximum"),
            "", variable, expr,
            2,
            false, 0));

    return listSeries;
  }

  protected void addBindingForIndex(String chartName, WidgetTemplate template, int index) {
    // For chart name "c" and index 2, the target is "form/c:variableSeries$context[2]", which is
    // the maximum series.
    Binding b = new Binding("form/"
            + chartName + ":" + "variableSeries" + "$" + "context" + "[" + index + "]", "{.:}");
    template.addBinding(b, new EvaluationOptions(true, false));
  }
}
