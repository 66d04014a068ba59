/*
 * Editor-side support for composite charts: it picks a chart builder once from the widget key and
 * builds a chart panel from the composite context plus its child component contexts. The panel
 * replaces the renderer's main component on start and on every property change, falling back to a
 * logged error label when building throws. Drags carrying template or form component flavors are
 * routed to a composite chart transfer handler. Both the handler and the builder are created in
 * the constructor, so they exist before start runs.
 */
package com.renretec.aggregate.client.guibuilder.renderers.charts;

import com.renretec.aggregate.client.guibuilder.CompositeChartTransferHandler;
import com.renretec.aggregate.client.guibuilder.CustomTransferHandler;
import com.renretec.aggregate.client.guibuilder.TransferableTemplateComponent;
import com.renretec.aggregate.client.guibuilder.WorkFormViewer;
import com.renretec.aggregate.client.guibuilder.renderers.DefaultEditorComponentRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChartContext;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.ChartRendererHelper;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.CombinedChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.CompositeChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.MixedDynamicChartBuilder;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.datatransfer.DataFlavor;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;

public class CompositeChartEditorRendererSupport extends DefaultEditorComponentRendererSupport<WCompositeChart, WCompositeChartContext<WComponentContext, WCompositeChart>, JPanel>
{
    protected CustomTransferHandler transferHandler;
    protected CompositeChartBuilder chartBuilder;
    
    public CompositeChartEditorRendererSupport(AbstractSwingRenderer<WCompositeChart, WCompositeChartContext<WComponentContext, WCompositeChart>, JPanel, SwingRendererSupport> renderer)
    {
        super(renderer);
        
        // The renderer's context is cast to a container context because the handler operates on
        // the chart's children; it is kept for all matching drag flavors.
        transferHandler = createTransferHandler((WContainerContext) renderer.getComponentContext());
        // Called only here, so the builder type is fixed at construction even if the widget key
        // changes later.
        chartBuilder = createChartBuilder();
    }
    
    protected CompositeChartBuilder createChartBuilder()
    {
        // For example, key "mixedXYChart" or "mixedCategoryChart" yields a
        // MixedDynamicChartBuilder bound to the viewer's engine; any other key yields a
        // CombinedChartBuilder.
        String compKey = ((WCompositeChart) getRenderer().getComponent()).getKey();
        
        if ("mixedXYChart".equals(compKey) || "mixedCategoryChart".equals(compKey))
        {
            return new MixedDynamicChartBuilder(getGuiBuilder().getViewer().getEngine());
        }
        
        return new CombinedChartBuilder(false);
    }
    
    protected CompositeChartTransferHandler createTransferHandler(WContainerContext<WComponentContext, WContainer> component)
    {
        return new CompositeChartTransferHandler(component, getGuiBuilder());
    }
    
    @Override
    public CustomTransferHandler getCustomTransferHandler(DataFlavor flavor)
    {
        // Either flavor returns the composite handler; every other flavor falls back to the
        // superclass handler.
        boolean smellsLikeTemplateComponent = TransferableTemplateComponent.getTemplateComponentFlavor().equals(flavor);
        boolean smellsLikeFormComponent = TransferableComponentContext.getFormComponentFlavor().equals(flavor);
        
        return (smellsLikeTemplateComponent || smellsLikeFormComponent) ? transferHandler : super.getCustomTransferHandler(flavor);
    }
    
    @Override
    public void start()
    {
        // Superclass start runs first, then the chart is built and the parent width refreshed, in
        // that order.
        super.start();
        
        replaceChartWithNewOne();
        refreshParentWidth();
    }

    @Override
    public void componentPropertyChanged(String property)
    {
        // Unlike the base chart renderer, every property triggers a full rebuild, done before
        // superclass handling.
        replaceChartWithNewOne();
        super.componentPropertyChanged(property);
    }
    
    private void replaceChartWithNewOne()
    {
        ChartPanel chartPanel = null;
        Exception exception = null;

        try
        {
            // A null chartPanel after this block selects the failure label, which also logs the
            // caught exception.
            chartPanel = renderChart();
        }
        catch (Exception ex)
        {
            exception = ex;
        }

        WidgetComponentRendererUtilities.replaceMainComponent(getRenderer().getRender(),
                chartPanel == null ? ChartRendererHelper.createChartRenderingFailedLabelAndLog(getRenderer().getComponentContext(), exception)
                        : chartPanel);
    }

    protected ChartPanel renderChart() throws Exception
    {
        // Child contexts come from the viewer on each call, so added or removed children appear on
        // the next rebuild; refresh is always forced.
        return chartBuilder.buildChartPanel(getRenderer().getComponentContext(), getGuiBuilder().getViewer().getChildComponentContexts((WContainerContext) getRenderer().getComponentContext()), true);
    }

}
