/*
 * Builds the Swing renderer for each widget component by looking up the component's key in a
 * static table of renderer classes and constructing that class reflectively with the component
 * context and the engine. It then attaches a support object whose class comes from a second table
 * or from a default. createComponentContextRenderer is the entry point: it builds the renderer
 * first, then calls initRendererSupport, which asks getRendererSupportClass which support to
 * build. Both tables are filled once in the static initializer and are only read afterwards. Any
 * failure during lookup or construction reaches the caller as an IllegalStateException that names
 * the component key.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.ArrowSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.ButtonGroupSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.ButtonSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.CheckBoxSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.ComboBoxSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.CompassSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.DataTableEditorSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.DateTimePickerSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.DeviceSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.EllipseSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.EventLogSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.FormattedTextFieldSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.FormattedTextFieldSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.GraphSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.HtmlAreaSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.ImageSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.LabelSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.LedDisplaySwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.ListSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.MeterSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.PasswordFieldSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.PolygonSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.PolylineSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.ProgressBarSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.RectangleSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.RootPanelSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SliderSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SpinnerSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SplitPanelSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SubWidgetSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.TextAreaSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.TextAreaSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.TextFieldSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.ToggleButtonSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.VectorDrawingSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.VideoPlayerSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.BaseChartSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.BaseChartSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.CombinedXYChartSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.CompositeChartSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.DynamicChartSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.MixedXYChartSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.PolarChartSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.containers.DependentContainerSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.containers.LayeredPanelSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.containers.PanelSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.containers.TabbedPanelSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.gauges.ArcGaugeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.gauges.CounterGaugeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.gauges.HalfRoundGaugeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.gauges.LinearBargraphGaugeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.gauges.LinearGaugeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.gauges.QuarterRoundGaugeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.gauges.RadialBargraphGaugeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.gauges.RadialGaugeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.gauges.SimpleGaugeSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.maps.MapSwingRenderer;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.beanutils.ConstructorUtils;

/**
 * Viewer whose renderers are all DefaultSwingComponentRenderer subclasses, chosen purely by the
 * string key of the component being rendered, so supporting a new component type means registering
 * its key here.
 */
public class DefaultSwingViewer extends AbstractSwingViewer<DefaultSwingComponentRenderer> {

    /**
     * Maps a component key to the renderer class to instantiate; lookups are exact and
     * case-sensitive, and many keys share one class (every chart key uses BaseChartSwingRenderer,
     * and "layer", "tab" and "frame" share DependentContainerSwingRenderer). A key with no entry
     * yields a null class, so constructing the renderer fails and createComponentContextRenderer
     * reports it as an IllegalStateException.
     */
    private static Map<String, Class> RENDERERS = new HashMap<String, Class>();
    /**
     * Maps a component key to the support class attached after the renderer is built; it is only
     * read with get, so its insertion order does not change the result, and keys absent from it
     * are resolved by getRendererSupportClass.
     */
    private static Map<String, Class> SUPPORTS = new LinkedHashMap<String, Class>();

    static {
        // Runs once when the class is loaded; each key must equal the value returned by the
        // component's getKey for the lookup in createComponentContextRenderer to find it.
        RENDERERS.put("subwidget", SubWidgetSwingRenderer.class);
        RENDERERS.put("label", LabelSwingRenderer.class);
        RENDERERS.put("textField", TextFieldSwingRenderer.class);
        RENDERERS.put("textArea", TextAreaSwingRenderer.class);
        RENDERERS.put("htmlArea", HtmlAreaSwingRenderer.class);
        RENDERERS.put("button", ButtonSwingRenderer.class);
        RENDERERS.put("checkBox", CheckBoxSwingRenderer.class);
        RENDERERS.put("dateTimePicker", DateTimePickerSwingRenderer.class);
        RENDERERS.put("comboBox", ComboBoxSwingRenderer.class);
        RENDERERS.put("dataTableEditor", DataTableEditorSwingRenderer.class);
        RENDERERS.put("eventLog", EventLogSwingRenderer.class);
        RENDERERS.put("slider", SliderSwingRenderer.class);
        RENDERERS.put("spinner", SpinnerSwingRenderer.class);
        RENDERERS.put("image", ImageSwingRenderer.class);
        RENDERERS.put("vectorDrawing", VectorDrawingSwingRenderer.class);

        // All chart kinds share one renderer class, and the chart-specific behaviour comes from
        // the support class registered for the same key in SUPPORTS; a chart key added here but
        // not there falls back to the generic SwingRendererSupport if its component is not a
        // container.
        RENDERERS.put("pieChart", BaseChartSwingRenderer.class);
        RENDERERS.put("ringChart", BaseChartSwingRenderer.class);
        RENDERERS.put("polarChart", BaseChartSwingRenderer.class);
        RENDERERS.put("spiderChart", BaseChartSwingRenderer.class);
        RENDERERS.put("blockChart", BaseChartSwingRenderer.class);
        RENDERERS.put("bubbleChart", BaseChartSwingRenderer.class);
        RENDERERS.put("vectorChart", BaseChartSwingRenderer.class);
        RENDERERS.put("financialChart", BaseChartSwingRenderer.class);
        RENDERERS.put("deviationChart", BaseChartSwingRenderer.class);
        RENDERERS.put("xyErrorChart", BaseChartSwingRenderer.class);
        RENDERERS.put("intervalChart", BaseChartSwingRenderer.class);
        RENDERERS.put("ganttChart", BaseChartSwingRenderer.class);
        RENDERERS.put("xyBarChart", BaseChartSwingRenderer.class);
        RENDERERS.put("xyAreaChart", BaseChartSwingRenderer.class);
        RENDERERS.put("xyLineChart", BaseChartSwingRenderer.class);

        RENDERERS.put("lineChart", BaseChartSwingRenderer.class);
        RENDERERS.put("areaChart", BaseChartSwingRenderer.class);
        RENDERERS.put("barChart", BaseChartSwingRenderer.class);
        RENDERERS.put("statisticalChart", BaseChartSwingRenderer.class);
        RENDERERS.put("intervalBarChart", BaseChartSwingRenderer.class);

        RENDERERS.put("mixedXYChart", BaseChartSwingRenderer.class);
        RENDERERS.put("mixedCategoryChart", BaseChartSwingRenderer.class);
        RENDERERS.put("combinedDomainXYChart", BaseChartSwingRenderer.class);
        RENDERERS.put("combinedRangeXYChart", BaseChartSwingRenderer.class);
        RENDERERS.put("combinedDomainCategoryChart", BaseChartSwingRenderer.class);
        RENDERERS.put("combinedRangeCategoryChart", BaseChartSwingRenderer.class);

        RENDERERS.put("meter", MeterSwingRenderer.class);
        RENDERERS.put("compass", CompassSwingRenderer.class);
        RENDERERS.put("passwordField", PasswordFieldSwingRenderer.class);
        RENDERERS.put("formattedTextField", FormattedTextFieldSwingRenderer.class);
        RENDERERS.put("progressBar", ProgressBarSwingRenderer.class);
        RENDERERS.put("toggleButton", ToggleButtonSwingRenderer.class);
        RENDERERS.put("panel", PanelSwingRenderer.class);
        RENDERERS.put("root", RootPanelSwingRenderer.class);
        RENDERERS.put("layeredPanel", LayeredPanelSwingRenderer.class);
        RENDERERS.put("layer", DependentContainerSwingRenderer.class);
        RENDERERS.put("tabbedPanel", TabbedPanelSwingRenderer.class);
        RENDERERS.put("tab", DependentContainerSwingRenderer.class);
        RENDERERS.put("splitPanel", SplitPanelSwingRenderer.class);
        RENDERERS.put("frame", DependentContainerSwingRenderer.class);
        RENDERERS.put("list", ListSwingRenderer.class);
        // Radio buttons reuse the toggle-button renderer rather than having a class of their own.
        RENDERERS.put("radioButton", ToggleButtonSwingRenderer.class);
        RENDERERS.put("buttonGroup", ButtonGroupSwingRenderer.class);
        RENDERERS.put("device", DeviceSwingRenderer.class);
        RENDERERS.put("map", MapSwingRenderer.class);
        RENDERERS.put("graph", GraphSwingRenderer.class);
        RENDERERS.put("videoPlayer", VideoPlayerSwingRenderer.class);
        RENDERERS.put("ledDisplay", LedDisplaySwingRenderer.class);

        // "gauge" and "arcGauge" both resolve to SimpleGaugeSwingRenderer, while "arcGauge2"
        // resolves to ArcGaugeSwingRenderer.
        RENDERERS.put("gauge", SimpleGaugeSwingRenderer.class);
        RENDERERS.put("arcGauge", SimpleGaugeSwingRenderer.class);
        RENDERERS.put("radialGauge", RadialGaugeSwingRenderer.class);
        RENDERERS.put("radialBargraphGauge", RadialBargraphGaugeSwingRenderer.class);
        RENDERERS.put("arcGauge2", ArcGaugeSwingRenderer.class);
        RENDERERS.put("halfRoundGauge", HalfRoundGaugeSwingRenderer.class);
        RENDERERS.put("quarterRoundGauge", QuarterRoundGaugeSwingRenderer.class);
        RENDERERS.put("linearGauge", LinearGaugeSwingRenderer.class);
        RENDERERS.put("linearBargraphGauge", LinearBargraphGaugeSwingRenderer.class);
        RENDERERS.put("counterGauge", CounterGaugeSwingRenderer.class);

        RENDERERS.put("ellipse", EllipseSwingRenderer.class);
        RENDERERS.put("polygon", PolygonSwingRenderer.class);
        RENDERERS.put("polyline", PolylineSwingRenderer.class);
        RENDERERS.put("rectangle", RectangleSwingRenderer.class);
        RENDERERS.put("arrow", ArrowSwingRenderer.class);

        // Only text areas, formatted text fields and the chart keys get a specific support; every
        // other non-container key ends up with SwingRendererSupport.
        SUPPORTS.put("textArea", TextAreaSwingRendererSupport.class);
        SUPPORTS.put("formattedTextField", FormattedTextFieldSwingRendererSupport.class);
        SUPPORTS.put("pieChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("ringChart", BaseChartSwingRendererSupport.class);
        // Polar charts are the one chart in this group whose support differs from the base chart
        // support.
        SUPPORTS.put("polarChart", PolarChartSwingRendererSupport.class);
        SUPPORTS.put("spiderChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("blockChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("bubbleChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("vectorChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("financialChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("deviationChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("xyErrorChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("intervalChart", BaseChartSwingRendererSupport.class);
        // The three XY bar, area and line keys get the dynamic chart support, while the other
        // XY-style keys above use the base chart support.
        SUPPORTS.put("xyBarChart", DynamicChartSwingRendererSupport.class);
        SUPPORTS.put("xyAreaChart", DynamicChartSwingRendererSupport.class);
        SUPPORTS.put("xyLineChart", DynamicChartSwingRendererSupport.class);
        SUPPORTS.put("ganttChart", BaseChartSwingRendererSupport.class);

        SUPPORTS.put("lineChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("areaChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("barChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("statisticalChart", BaseChartSwingRendererSupport.class);
        SUPPORTS.put("intervalBarChart", BaseChartSwingRendererSupport.class);

        // Mixed and combined charts are split by axis kind: XY variants use the mixed or combined
        // XY supports, and category variants share the composite support.
        SUPPORTS.put("mixedXYChart", MixedXYChartSwingRendererSupport.class);
        SUPPORTS.put("mixedCategoryChart", CompositeChartSwingRendererSupport.class);
        SUPPORTS.put("combinedDomainXYChart", CombinedXYChartSwingRendererSupport.class);
        SUPPORTS.put("combinedRangeXYChart", CombinedXYChartSwingRendererSupport.class);
        SUPPORTS.put("combinedDomainCategoryChart", CompositeChartSwingRendererSupport.class);
        SUPPORTS.put("combinedRangeCategoryChart", CompositeChartSwingRendererSupport.class);
    }

    /**
     * The engine given here is later returned by getEngine and passed into every renderer
     * constructor.
     */
    public DefaultSwingViewer(AbstractWidgetEngine engine) {
        super(engine);
    }

    /**
     * Resolves the renderer class from the component key and builds it with the two arguments
     * (context, engine); ConstructorUtils picks a constructor whose parameters accept those
     * argument types, so each registered renderer class needs such a two-argument constructor. The
     * support is attached before the renderer is returned, so callers never receive a renderer
     * without its support when one applies.
     */
    @Override
    public DefaultSwingComponentRenderer createComponentContextRenderer(WComponentContext compContext) {
        try {
            Class rendererClass = RENDERERS.get(compContext.getComponent().getKey());
            DefaultSwingComponentRenderer renderer = (DefaultSwingComponentRenderer) ConstructorUtils.invokeConstructor(rendererClass, new Object[] { compContext, getEngine() });
            // The support constructor takes the finished renderer, so the renderer must be created
            // before this call.
            initRendererSupport(renderer);
            return renderer;
        } catch (Exception ex) {
            // An exception thrown inside the renderer constructor arrives wrapped in
            // InvocationTargetException, so its cause carries the useful message; for example, a
            // "gauge" renderer whose constructor fails with "bad range" produces "Cannot create
            // renderer of type gauge: bad range", and a null message drops the suffix.
            String msg = ex instanceof InvocationTargetException ? ex.getCause().getMessage() : ex.getMessage();
            throw new IllegalStateException("Cannot create renderer of type " + compContext.getComponent().getKey() + (msg != null ? (": " + msg) : ""), ex);
        }
    }

    /**
     * Builds the support with the renderer as its single constructor argument and stores it on the
     * renderer; when no support class applies, the renderer is left unchanged.
     */
    private void initRendererSupport(DefaultSwingComponentRenderer renderer) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        Class rendererSupportClass = getRendererSupportClass(renderer);
        if (rendererSupportClass != null) {
            SwingRendererSupport support = (SwingRendererSupport) ConstructorUtils.invokeConstructor(rendererSupportClass, renderer);
            renderer.setRendererSupport(support);
        }
    }

    // Non-container components without a specific support get the default one; containers get none
    private Class getRendererSupportClass(DefaultSwingComponentRenderer renderer) {
        // Example: "textArea" finds TextAreaSwingRendererSupport; "label" has no entry and its
        // component is not a container, so it gets SwingRendererSupport; a key with no entry whose
        // component reports isContainer returns null and no support is created.
        Class support = SUPPORTS.get(renderer.getComponent().getKey());
        if (support == null && !renderer.getComponent().isContainer()) {
            support = SwingRendererSupport.class;
        }
        return support;
    }

}
