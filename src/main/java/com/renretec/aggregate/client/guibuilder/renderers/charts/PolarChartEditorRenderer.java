/*
 * Polar chart editor renderer that inherits all rendering, property-change and context-menu
 * behaviour from BaseChartEditorRenderer and only supplies a PolarChartBuilder.
 */
package com.renretec.aggregate.client.guibuilder.renderers.charts;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.BaseChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.PolarChartBuilder;

public class PolarChartEditorRenderer extends BaseChartEditorRenderer
{
    public PolarChartEditorRenderer(GUIBuilder guiBuilder, WBaseChartContext<WComponentContext, WBaseChart> component)
    {
        super(guiBuilder, component);
    }

    @Override
    protected BaseChartBuilder createChartBuilder()
    {
        // Called lazily by the base class on the first render; the false flag matches the one the
        // base builder is constructed with.
        return new PolarChartBuilder(false);
    }
}
