/*
 * Process-wide registry of widget component types, filled by the static block and extendable later
 * through register. Each type key maps to a component class, an optional palette group and a
 * lazily built prototype. Both new components and prototypes are made by reflection through the
 * class's public (String name) constructor. All maps are static and guarded by the class lock on
 * the synchronized methods. createContext builds a component's context by finding a fitting public
 * constructor of the context class that the component names.
 */
package com.renretec.aggregate.common.widget;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.widget.chart.WPieChart;
import com.renretec.aggregate.common.widget.chart.mixed.WCombinedDomainXYChart;
import com.renretec.aggregate.common.widget.chart.mixed.WCombinedRangeXYChart;
import com.renretec.aggregate.common.widget.chart.mixed.WMixedXYChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYAreaChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYLineChart;
import com.renretec.aggregate.common.widget.component.*;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.drawing.WArrow;
import com.renretec.aggregate.common.widget.drawing.WEllipse;
import com.renretec.aggregate.common.widget.drawing.WPolygon;
import com.renretec.aggregate.common.widget.drawing.WPolyline;
import com.renretec.aggregate.common.widget.drawing.WRectangle;
import com.renretec.aggregate.common.widget.gauge.WArcGauge;
import com.renretec.aggregate.common.widget.gauge.WLinearGauge;
import com.renretec.aggregate.common.widget.gauge.WRadialGauge;
import com.renretec.aggregate.common.widget.gauge.WSimpleGauge;

/**
 * Registry of the widget component types: the class of each type key, its palette group, a
 * prototype instance to ask for its settings, and the number of dependent containers a new holder
 * gets.
 */
public class WidgetComponentFactory
{
  /**
   * Palette groups, in palette order.
   */
  public enum ComponentGroup
  {
    /**
     * Declaration order differs from palette order; the palette follows the insertion order of
     * TOOL_BAR_NAMES_BY_GROUP.
     */
    CONTAINER, BASIC, ADVANCED, CHART, GAUGE, DRAWING
  }
  
  /**
   * Palette tab titles by group, in palette order.
   */
  public static final Map<ComponentGroup, String> TOOL_BAR_NAMES_BY_GROUP = new LinkedHashMap<ComponentGroup, String>();
  
  /**
   * Insertion order is kept so that getGroups and get(Class) see types in registration order.
   */
  private static final Map<String, Class<? extends WComponent>> CLASSES = new LinkedHashMap<String, Class<? extends WComponent>>();
  /**
   * Holds only keys that have a palette group; keys registered with a null group are absent here
   * but can still be created.
   */
  private static final Map<String, ComponentGroup> GROUPS = new LinkedHashMap<String, ComponentGroup>();
  /**
   * Cache of prototypes, filled on the first get for a key and cleared per key by register.
   */
  private static final Map<String, WComponent> PROTOTYPES = new LinkedHashMap<String, WComponent>();
  
  /**
   * Res.get() is called during class initialisation, so a failure to load resources makes the
   * whole class unusable.
   */
  static
  {
    // The basic components (label first) open the palette.
    TOOL_BAR_NAMES_BY_GROUP.put(ComponentGroup.BASIC, Res.get().getString("wGroupBasic"));
    TOOL_BAR_NAMES_BY_GROUP.put(ComponentGroup.CONTAINER, Res.get().getString("wGroupContainers"));
    TOOL_BAR_NAMES_BY_GROUP.put(ComponentGroup.ADVANCED, Res.get().getString("wGroupAdvanced"));
    TOOL_BAR_NAMES_BY_GROUP.put(ComponentGroup.CHART, Res.get().getString("wGroupCharts"));
    TOOL_BAR_NAMES_BY_GROUP.put(ComponentGroup.GAUGE, Res.get().getString("wGroupGauges"));
    TOOL_BAR_NAMES_BY_GROUP.put(ComponentGroup.DRAWING, Res.get().getString("wGroupDrawing"));
    
    // The key "frame" maps to WDependentContainer, and "tab" and "layer" hold the classes of the
    // parts that the tabbed and layered panels contain.
    register("root", WRootPanel.class, ComponentGroup.CONTAINER);
    register("panel", WPanel.class, ComponentGroup.CONTAINER);
    register("tabbedPanel", WTabbedPanel.class, ComponentGroup.CONTAINER);
    register("tab", WTabbedPanelTab.class, ComponentGroup.CONTAINER);
    register("splitPanel", WSplitPanel.class, ComponentGroup.CONTAINER);
    register("frame", WDependentContainer.class, ComponentGroup.CONTAINER);
    register("layeredPanel", WLayeredPanel.class, ComponentGroup.CONTAINER);
    register("layer", WLayeredPanelLayer.class, ComponentGroup.CONTAINER);
    
    register("label", WLabel.class, ComponentGroup.BASIC);
    register("textField", WTextField.class, ComponentGroup.BASIC);
    register("textArea", WTextArea.class, ComponentGroup.BASIC);
    register("button", WButton.class, ComponentGroup.BASIC);
    register("toggleButton", WToggleButton.class, ComponentGroup.BASIC);
    register("checkBox", WCheckBox.class, ComponentGroup.BASIC);
    register("radioButton", WRadioButton.class, ComponentGroup.BASIC);
    register("comboBox", WComboBox.class, ComponentGroup.BASIC);
    register("list", WList.class, ComponentGroup.BASIC);
    register("slider", WSlider.class, ComponentGroup.BASIC);
    register("image", WImage.class, ComponentGroup.BASIC);
    register("passwordField", WPasswordField.class, ComponentGroup.BASIC);
    register("formattedTextField", WFormattedTextField.class, ComponentGroup.BASIC);
    register("htmlArea", WHtmlArea.class, ComponentGroup.BASIC);
    register("spinner", WSpinner.class, ComponentGroup.BASIC);
    register("progressBar", WProgressBar.class, ComponentGroup.BASIC);
    register("dateTimePicker", WDateTimePicker.class, ComponentGroup.BASIC);
    // Registered with no palette group, so button groups can be created by key but are not offered
    // in the palette.
    register("buttonGroup", WButtonGroup.class, null);
    
    register("dataTableEditor", WDataTableEditor.class, ComponentGroup.ADVANCED);
    register("eventLog", WEventLog.class, ComponentGroup.ADVANCED);
    register("graph", WGraph.class, ComponentGroup.ADVANCED);
    register("map", WMap.class, ComponentGroup.ADVANCED);
    register("device", WDevice.class, ComponentGroup.ADVANCED);
    register("subwidget", WSubWidget.class, ComponentGroup.ADVANCED);
    register("ledDisplay", WLedDisplay.class, ComponentGroup.ADVANCED);
    register("vectorDrawing", WVectorDrawing.class, ComponentGroup.ADVANCED);
    register("videoPlayer", WVideoPlayer.class, ComponentGroup.ADVANCED);
    // meter and compass go to the gauge tab, even though they are listed here among the advanced
    // components.
    register("meter", WMeter.class, ComponentGroup.GAUGE);
    register("compass", WCompass.class, ComponentGroup.GAUGE);
    
    register("pieChart", WPieChart.class, ComponentGroup.CHART);
    register("xyAreaChart", WXYAreaChart.class, ComponentGroup.CHART);
    register("xyLineChart", WXYLineChart.class, ComponentGroup.CHART);
    // Within a group, registration order is the order in which getGroups returns keys.
    register("xyBarChart", com.renretec.aggregate.common.widget.chart.xy.WXYBarChart.class, ComponentGroup.CHART);
    register("mixedXYChart", WMixedXYChart.class, ComponentGroup.CHART);
    register("combinedDomainXYChart", WCombinedDomainXYChart.class, ComponentGroup.CHART);
    register("combinedRangeXYChart", WCombinedRangeXYChart.class, ComponentGroup.CHART);
    
    register("gauge", WSimpleGauge.class, ComponentGroup.GAUGE);
    register("arcGauge", WArcGauge.class, ComponentGroup.GAUGE);
    register("radialGauge", WRadialGauge.class, ComponentGroup.GAUGE);
    register("linearGauge", WLinearGauge.class, ComponentGroup.GAUGE);
    register("radialBargraphGauge", com.renretec.aggregate.common.widget.gauge.WRadialBargraphGauge.class, ComponentGroup.GAUGE);
    register("arcGauge2", com.renretec.aggregate.common.widget.gauge.WArc2Gauge.class, ComponentGroup.GAUGE);
    register("halfRoundGauge", com.renretec.aggregate.common.widget.gauge.WHalfRoundGauge.class, ComponentGroup.GAUGE);
    register("quarterRoundGauge", com.renretec.aggregate.common.widget.gauge.WQuarterRoundGauge.class, ComponentGroup.GAUGE);
    register("linearBargraphGauge", com.renretec.aggregate.common.widget.gauge.WLinearBargraphGauge.class, ComponentGroup.GAUGE);
    register("counterGauge", com.renretec.aggregate.common.widget.gauge.WCounterGauge.class, ComponentGroup.GAUGE);
    
    register("rectangle", WRectangle.class, ComponentGroup.DRAWING);
    register("ellipse", WEllipse.class, ComponentGroup.DRAWING);
    register("arrow", WArrow.class, ComponentGroup.DRAWING);
    register("polygon", WPolygon.class, ComponentGroup.DRAWING);
    register("polyline", WPolyline.class, ComponentGroup.DRAWING);
  }
  
  /**
   * Adds a component type. Classes need a public (String name) constructor.
   * 
   * @param group
   *          palette group, or null for types not offered in the palette
   */
  public static synchronized void register(String key, Class<? extends WComponent> componentClass, ComponentGroup group)
  {
    // Re-registering a key replaces its class. A non-null group replaces the group, while a null
    // group leaves any earlier entry in GROUPS.
    CLASSES.put(key, componentClass);
    if (group != null)
    {
      GROUPS.put(key, group);
    }
    // Drops the cached prototype so that the next get builds one from the new class.
    PROTOTYPES.remove(key);
  }
  
  /**
   * Type keys by palette group, in registration order.
   */
  public static synchronized Map<String, ComponentGroup> getGroups()
  {
    // The copy is taken under the lock, so later registrations do not change the returned map.
    return Collections.unmodifiableMap(new LinkedHashMap<String, ComponentGroup>(GROUPS));
  }
  
  public static synchronized Class<? extends WComponent> getComponentClass(String key)
  {
    Class<? extends WComponent> cls = CLASSES.get(key);
    if (cls == null)
    {
      throw new IllegalArgumentException(Res.get().getString("wUnknownComponentType") + key);
    }
    return cls;
  }
  
  /**
   * A new component of the type.
   */
  public static WComponent createWComponent(String key, String name)
  {
    // Only the class lookup takes the lock; the construction itself runs without it, unless the
    // call comes from get.
    Class<? extends WComponent> cls = getComponentClass(key);
    try
    {
      // Any failure, including a missing (String) constructor or an exception thrown inside it,
      // becomes an IllegalStateException that names the key.
      return cls.getConstructor(String.class).newInstance(name);
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(Res.get().getString("wCannotCreateComponent") + key + ": " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Prototype component of the type (shared: ask it, do not change it).
   */
  public static synchronized WComponent get(String key)
  {
    // Lookup and creation happen under the class lock, so two threads asking for the same key
    // receive the same prototype.
    WComponent proto = PROTOTYPES.get(key);
    if (proto == null)
    {
      // The prototype is named after its key; for example, the prototype for "label" is named
      // "label".
      proto = createWComponent(key, key);
      PROTOTYPES.put(key, proto);
    }
    return proto;
  }
  
  /**
   * Prototype component of the class.
   */
  public static synchronized WComponent get(Class<? extends WComponent> componentClass)
  {
    // Classes are compared by identity, so a subclass of a registered class is not found; a class
    // registered under several keys resolves to the first key in registration order.
    for (Map.Entry<String, Class<? extends WComponent>> entry : CLASSES.entrySet())
    {
      if (entry.getValue() == componentClass)
      {
        return get(entry.getKey());
      }
    }
    throw new IllegalArgumentException(Res.get().getString("wUnknownComponentType") + componentClass.getName());
  }
  
  /**
   * Dependent containers a new holder of the type starts with: two tabs, two frames, one layer.
   */
  public static int getDefaultDependentContainersCount(String key)
  {
    // A null key makes the string switch throw NullPointerException; every other key, including
    // unknown ones, gives 0.
    switch (key)
    {
      case "tabbedPanel":
      case "splitPanel":
        return 2;
      case "layeredPanel":
        return 1;
      default:
        return 0;
    }
  }
  
  /**
   * Context of the widget's component of the name (a new component of the type when the widget has
   * none of that name), made by the context class the component names.
   */
  public static WComponentContext createWComponentContext(String key, String name, WidgetTemplate widget)
  {
    // An existing component with that name is reused, so key matters only when the widget has no
    // such component.
    WComponent component = WidgetUtils.getComponentByName(widget, name);
    if (component == null)
    {
      component = createWComponent(key, name);
    }
    return createContext(component, widget);
  }
  
  /**
   * Context of the component, made by the context class it names.
   */
  public static WComponentContext createContext(WComponent component, WidgetTemplate widget)
  {
    Class contextClass = component.getContextClass();
    // getConstructors returns only public constructors, in no fixed order, so when several fit,
    // which one is used is not determined.
    for (Constructor<?> constructor : contextClass.getConstructors())
    {
      Class<?>[] params = constructor.getParameterTypes();
      // The first parameter may be any supertype of the component's class; the second must be
      // exactly WidgetTemplate.
      if (params.length == 2 && params[0].isInstance(component) && params[1] == WidgetTemplate.class)
      {
        try
        {
          // Exceptions thrown by the context constructor arrive wrapped in
          // InvocationTargetException; they are logged and rethrown as IllegalStateException.
          return (WComponentContext) constructor.newInstance(component, widget);
        }
        catch (Exception ex)
        {
          Log.WIDGETS.error("Error creating context of " + component, ex);
          throw new IllegalStateException(Res.get().getString("wCannotCreateContext") + component.getName() + ": " + ex.getMessage(), ex);
        }
      }
    }
    // Reached only when no public constructor fits.
    throw new IllegalStateException(Res.get().getString("wCannotCreateContext") + component.getName());
  }
}
