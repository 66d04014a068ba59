/*
 * Builds, for one user, a widget with a pie chart of the top 10 protocols over a table editor. The
 * editor's table comes from a getTopProtocols call with 10, evaluated again when the update button
 * is clicked. The chart is bound to that table rather than to the call, so both always show the
 * same rows. After the template is set, the widget is created under the user's widgets and its
 * path is filed into this builder's group.
 */
package com.renretec.linkserver.plugin.context.netflow.widgets;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WPieChart;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.builders.NetFlowWidgetBuilder;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

public class WidgetTop10Protocols extends NetFlowWidgetBuilder
{
    public static String NAME = "top10Protocols";
    /**
     * Resolved from the localized resources when the class loads; it is passed to the superclass
     * and returned by getWidgetDescription.
     */
    public static String DESCRIPTION = Lres.get().getString("widgetTop10Protocols");

    public WidgetTop10Protocols(Group group)
    {
        super(NAME, DESCRIPTION, group);
    }

    public String getWidgetName()
    {
        return NAME;
    }

    public String getWidgetDescription()
    {
        return DESCRIPTION;
    }

    public void build(String username) throws ContextException
    {
        // These names must match the form/<name>:property paths in the bindings below, or those
        // references will not resolve.
        final String CHART = "chart";
        final String EDITOR = "editor";
  
        Widget widget = new Widget(getName(), getDescription());
        
        WidgetManager widgetManager = WidgetManager.get();
        WidgetTemplate template = new WidgetTemplate();

        WPieChart chart = new WPieChart(CHART);

        DataRecord bindingsRecord = new DataRecord(chart.getChartBindingsFormat());
        // Slices take their label from protocolName, with the #svdesc suffix as written, and their
        // size from bytes.
        bindingsRecord.setValue("series", "{protocolName#svdesc}");
        bindingsRecord.setValue("value", "{bytes}");
        chart.setChartBindings(bindingsRecord.wrap());
        
        template.getRootPanel().add(chart, new WGridConstraints(0, 0, true, true));
        
        // Takes the grid cell whose second coordinate is 1, so it sits between the chart at 0 and
        // the editor at 2.
        addTopButtonsPanelAndBindings(template, new WGridConstraints(0, 1, true, true));

        WDataTableEditor dtEditor = new WDataTableEditor(EDITOR);
        dtEditor.setFixedFormat(false);
        template.getRootPanel().add(dtEditor, new WGridConstraints(0, 2, true, true));

        // Binding for chart
        Binding b = new Binding("form/" + CHART + ":sourceData", "{form/" + EDITOR + ":dataTable}");
        // The chart binding reads the editor's dataTable, so it only has rows once the editor
        // binding below has filled that table.
        template.addBinding(b, new EvaluationOptions(false, true));

        // Binding for editor
        b = new Binding("form/" + EDITOR + ":dataTable", makeAndFillCallFunctionString(10, "getTopProtocols"));
        EvaluationOptions ev = new EvaluationOptions(true, true);
        ev.setActivator(new Reference("form/buttonUpdate:click@"));
        template.addBinding(b, ev);

        widget.setTemplate(template);

        // The group entry uses the path of the context created here, so creation has to precede
        // addToGroup.
        WidgetContext widgetContext = widgetManager.create(username, widget);
        addToGroup(widgetManager.getWidgetsContext(username), widgetContext.getPath());
    }
}
