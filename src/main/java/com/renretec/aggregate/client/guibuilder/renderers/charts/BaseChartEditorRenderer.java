/*
 * Designer-mode Swing renderer for a base chart widget: it builds a JFreeChart ChartPanel through
 * a lazily created chart builder, wraps it in a BorderLayout panel, and shows a logged error label
 * if building throws. Property changes either rebuild the whole panel with a forced refresh or
 * patch the existing chart (background, plot axes). Legend handling and the superclass then run
 * for every property. The context menu gains items to load real source data or reset it, and
 * subclasses swap the builder by overriding createChartBuilder.
 */
package com.renretec.aggregate.client.guibuilder.renderers.charts;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.CommonMenuItem;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.editableComponent.DesignerModeEditableComponent;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.BaseChartSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.ChartRendererHelper;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.BaseChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartBuilder;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Map;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.event.PlotChangeEvent;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;

public class BaseChartEditorRenderer extends AbstractEditorRenderer<WBaseChart, WBaseChartContext<WComponentContext, WBaseChart>, DesignerModeEditableComponent, JPanel>
{
    /**
     * Cached builder, created on first use by getChartBuilder rather than in the constructor, so
     * an overridden createChartBuilder supplies it; the same instance serves the first render and
     * every rebuild.
     */
    private BaseChartBuilder chartBuilder;

    public BaseChartEditorRenderer(final GUIBuilder guiBuilder, final WBaseChartContext<WComponentContext, WBaseChart> component)
    {
        super(guiBuilder, component);
    }
    
    @Override
    public JPanel createRender()
    {
        // Any exception is caught rather than propagated so a panel is always returned; a null
        // chartPanel selects the failure label, which also logs the exception.
        ChartPanel chartPanel = null;
        Exception exception = null;

        try
        {
            // Initial render passes false for forceRefresh, whereas repaintChart passes true.
            chartPanel = renderChart(false);
        }
        catch (Exception ex)
        {
            exception = ex;
        }

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(chartPanel != null ? chartPanel : ChartRendererHelper.createChartRenderingFailedLabelAndLog(
                getComponentContext(), exception), BorderLayout.CENTER);

        return panel;
    }
    
    @Override
    public void componentPropertyChanged(String property)
    {
        // Properties the support class flags as needing a repaint rebuild the entire chart panel;
        // the other branches update the existing chart in place.
        if (BaseChartSwingRendererSupport.isPropertyChangeForceToRepaint(property, getComponentContext()))
        {
            repaintChart();
        }
        else if ("background".equals(property))
        {
            ((WBaseChart) getComponent()).getChart().setBackgroundPaint(((WBaseChart) getComponent()).getBackgroundPaint());
            // The new background paint is set on the current chart first, then the panel is
            // rebuilt as well.
            repaintChart();
        }
        else
        {
            // Any other property only reconfigures the domain and range axes of XY or category
            // plots; other plot types skip straight to the change notification.
            Plot plot = ((WBaseChart) getComponent()).getPlot();
            if (plot instanceof XYPlot)
            {
                XYPlot xyPlot = (XYPlot) plot;
                
                xyPlot.configureDomainAxes();
                xyPlot.configureRangeAxes();
            }
            else if (plot instanceof CategoryPlot)
            {
                CategoryPlot categoryPlot = (CategoryPlot) plot;
                
                categoryPlot.configureDomainAxes();
                categoryPlot.configureRangeAxes();
            }
            
            // Firing a PlotChangeEvent makes the chart notify its listeners, so the ChartPanel
            // redraws the updated axes without a rebuild.
            plot.notifyListeners(new PlotChangeEvent(plot));
        }
        
        // Runs after whichever branch above handled the property, so legend settings are applied
        // to the chart as it now stands.
        ChartBuilder.handleLegendProperties(property, ((WBaseChart) getComponent()).getChart());
        
        super.componentPropertyChanged(property);
    }
    
    @Override
    public void buildContextMenu(Map<String, CommonMenuItem> itemsMap, boolean copyToClipboardEnabled, Point point)
    {
        // Inherited menu items are added first; the source-data items below are appended to the
        // same map.
        super.buildContextMenu(itemsMap, copyToClipboardEnabled, point);
        
        // non-XY charts always allow it; XY item renderer charts only for source type 2
        boolean enableLoadRealSourceData = !(getComponent() instanceof WXYItemRendererChart)
                || 2 == ((WXYItemRendererChart) getComponent()).getSource();
        
        if(enableLoadRealSourceData)
        {
            // Loading real data evaluates through the GUI builder's binding evaluator; an
            // AggreGateException is shown to the client instead of escaping the Swing action
            // handler.
            createCommonPopupMenuItem(itemsMap, copyToClipboardEnabled, 3, Pres.get().getString("gbLoadRealSourceData"), new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        final Evaluator eval = getGuiBuilder().getBindingProcessor().getEvaluator();
                        ((WBaseChartContext) getComponentContext()).loadRealData(eval);
                    }
                    catch(AggreGateException ex)
                    {
                        getGuiBuilder().showErrorToClient(null, null, ex);
                    }
                }
                
            }, 1000);
            
            // Reset acts directly on the widget behind the chart context, with no evaluator or
            // error handling.
            createCommonPopupMenuItem(itemsMap, copyToClipboardEnabled, 3, Pres.get().getString("gbResetSourceData"), new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    ((WBaseChart) ((WBaseChartContext) getComponentContext()).getComponent()).resetSourceData();
                }
                
            }, 1000);
        }
    }
    
    /**
     * Lazy accessor used by renderChart; the first call fixes which builder is used for this
     * renderer's lifetime.
     */
    private BaseChartBuilder getChartBuilder()
    {
        if (chartBuilder == null)
        {
            chartBuilder = createChartBuilder();
        }
        
        return chartBuilder;
    }

    /**
     * Factory hook; PolarChartEditorRenderer overrides it to return a PolarChartBuilder.
     */
    protected BaseChartBuilder createChartBuilder()
    {
        return new BaseChartBuilder(false);
    }

    /**
     * Rebuilds the chart panel and replaces the current one, showing an error label if building fails.
     */
    private void repaintChart()
    {
        ChartPanel chartPanel = null;
        Exception exception = null;

        try
        {
            // Forces a refresh, unlike createRender, because the chart must reflect the changed
            // property.
            chartPanel = renderChart(true);
        }
        catch (Exception ex)
        {
            exception = ex;
        }

        // Swaps the main component inside the existing render panel, so the outer JPanel returned
        // by createRender stays in the form.
        WidgetComponentRendererUtilities.replaceMainComponent(getRender(),
                chartPanel != null ? chartPanel : ChartRendererHelper.createChartRenderingFailedLabelAndLog(
                getComponentContext(), exception));
    }

    protected ChartPanel renderChart(boolean forceRefresh) throws Exception
    {
        // Passes an empty list where the composite chart support passes the container's child
        // component contexts.
        return getChartBuilder().buildChartPanel(getComponentContext(), Collections.emptyList(),
                forceRefresh);
    }
}
