/*
 * Base component for charts. Each setter stores a value and fires a property change carrying the
 * old and new values. The chart bindings table is created lazily from the subclass's format.
 * Renderer and plot settings live in an ordered map: it is copied on the way in and out, and
 * applyRendererSettings replays it onto whatever object the runtime builds. The source data, chart
 * and plot are left out of encoding. clone gives the copy its own tables and map and no chart.
 */
package com.renretec.aggregate.common.widget.chart;

import java.awt.Color;
import java.awt.Paint;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Plot;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.context.WAbstractContext;

/**
 * Base of the chart components. A chart draws its source data: the table in "sourceData", each
 * record turned into chart items by the expressions of the chart bindings (one record of
 * getChartBindingsFormat(), e.g. series and value of a pie chart, series, x and y of an XY chart,
 * evaluated against each source record). The JFreeChart built by the runtime for the component is
 * kept with it (getChart, not saved).
 */
public abstract class WBaseChart extends WAbstractComponent
{
  public static final String P_SOURCE_DATA = "sourceData";
  public static final String P_CHART_BINDINGS = "chartBindings";
  
  /**
   * Never null: setSourceData replaces null with an empty table, so callers of getSourceData need
   * no null check.
   */
  private DataTable sourceData = new DataTable();
  /**
   * Null until set or first read; getChartBindings fills it from the subclass's
   * getChartBindingsFormat.
   */
  private DataTable chartBindings;
  private String title;
  private boolean legend = true;
  private boolean tooltips = true;
  private Paint backgroundPaint = Color.WHITE;
  
  /**
   * A LinkedHashMap keeps insertion order, so applyRendererSettings writes settings in the order
   * they were first stored.
   */
  private Map<String, DataTable> rendererSettings = new LinkedHashMap<String, DataTable>();
  
  /**
   * Transient so the built chart is not serialized; clone also drops it, so each copy starts
   * without a chart.
   */
  private transient JFreeChart chart;
  
  public WBaseChart(String name, String key, Class contextClass, String description, String iconId, String helpId)
  {
    super(name, key, contextClass, description, iconId, helpId);
    // Default size 400 by 300, set after the superclass constructor so it replaces whatever size
    // that constructor gave.
    setWidth(400);
    setHeight(300);
  }
  
  /**
   * Format of the chart bindings: one string field per chart item part, holding an expression
   * evaluated against a source data record.
   */
  public abstract TableFormat getChartBindingsFormat();
  
  /**
   * The chart bindings; a single record of getChartBindingsFormat() with empty expressions when
   * none were set.
   */
  public DataTable getChartBindings()
  {
    if (chartBindings == null)
    {
      chartBindings = new DataTable(getChartBindingsFormat(), true);
    }
    return chartBindings;
  }
  
  public void setChartBindings(DataTable chartBindings)
  {
    DataTable old = this.chartBindings;
    this.chartBindings = chartBindings;
    firePropertyChange(P_CHART_BINDINGS, old, chartBindings);
  }
  
  /**
   * One-record format of expression fields of the names.
   */
  protected static TableFormat createBindingsFormat(String... fields)
  {
    TableFormat format = new TableFormat(1, 1);
    for (String field : fields)
    {
      // Each name becomes both the field name and its description; e.g.
      // createBindingsFormat("series", "value") yields fields series and value.
      format.addField("<" + field + "><S><F=N><D=" + field + "><E=expression>");
    }
    return format;
  }
  
  public DataTable getSourceData()
  {
    return sourceData;
  }
  
  public void setSourceData(DataTable sourceData)
  {
    DataTable old = this.sourceData;
    // A null argument is stored as an empty table, which keeps the source data non-null.
    this.sourceData = sourceData != null ? sourceData : new DataTable();
    firePropertyChange(P_SOURCE_DATA, old, this.sourceData);
  }
  
  /**
   * Empties the source data (e.g. in the editor, where no data is bound yet).
   */
  public void resetSourceData()
  {
    setSourceData(new DataTable());
  }
  
  public String getTitle()
  {
    return title;
  }
  
  public void setTitle(String title)
  {
    String old = this.title;
    this.title = title;
    firePropertyChange("title", old, title);
  }
  
  public boolean isLegend()
  {
    return legend;
  }
  
  public void setLegend(boolean legend)
  {
    boolean old = this.legend;
    this.legend = legend;
    firePropertyChange("legend", old, legend);
  }
  
  public boolean isTooltips()
  {
    return tooltips;
  }
  
  public void setTooltips(boolean tooltips)
  {
    boolean old = this.tooltips;
    this.tooltips = tooltips;
    firePropertyChange("tooltips", old, tooltips);
  }
  
  public Paint getBackgroundPaint()
  {
    return backgroundPaint;
  }
  
  public void setBackgroundPaint(Paint backgroundPaint)
  {
    Paint old = this.backgroundPaint;
    this.backgroundPaint = backgroundPaint;
    firePropertyChange("backgroundPaint", old, backgroundPaint);
  }
  
  /**
   * The chart built for the component by the runtime, or null.
   */
  public JFreeChart getChart()
  {
    return chart;
  }
  
  public void setChart(JFreeChart chart)
  {
    // No change event is fired: the chart is runtime state, not a saved property, and
    // shouldSkipPropertyEncoding leaves it out.
    this.chart = chart;
  }
  
  public Plot getPlot()
  {
    // Null until the runtime calls setChart, so callers such as getRendererObject must handle
    // null.
    return chart != null ? chart.getPlot() : null;
  }
  
  /**
   * Tells the listeners that a setting kept outside the component's own fields (in its renderer or
   * plot) changed.
   */
  public void fireChartPropertyChange(String property, Object oldValue, Object newValue)
  {
    firePropertyChange(property, oldValue, newValue);
  }
  
  /**
   * Settings of the chart's renderer or plot made through the component's context, by property
   * name (a copy). They are saved with the component and applied to every renderer it creates.
   */
  public Map<String, DataTable> getRendererSettings()
  {
    // Only the map is copied, so adding to or removing from the result does not reach the
    // component; the DataTable values are still shared.
    return new LinkedHashMap<String, DataTable>(rendererSettings);
  }
  
  public void setRendererSettings(Map<String, DataTable> rendererSettings)
  {
    // The given map is copied, so later changes by the caller do not affect the component; a null
    // argument throws NullPointerException from the LinkedHashMap constructor.
    this.rendererSettings = new LinkedHashMap<String, DataTable>(rendererSettings);
  }
  
  /**
   * Stores a renderer setting and tells the listeners that the property changed.
   */
  public void putRendererSetting(String property, DataTable value)
  {
    // Map.put returns the previous table for this property, or null when the property is new; that
    // becomes the event's old value.
    DataTable old = rendererSettings.put(property, value);
    firePropertyChange(property, old, value);
  }
  
  /**
   * Applies the stored settings to a renderer or plot; settings the object has no property for are
   * left out.
   */
  protected void applyRendererSettings(Object target)
  {
    for (Map.Entry<String, DataTable> entry : rendererSettings.entrySet())
    {
      try
      {
        // The stored table carries its own format, which is passed so the value is converted with
        // the same format it was stored under.
        WAbstractContext.writeComponentProperty(target, entry.getKey(), entry.getValue().getFormat(), entry.getValue());
      }
      catch (Exception ex)
      {
        // A failing setting is only logged at debug level and the loop continues, so one property
        // the target lacks does not stop the others.
        Log.WIDGETS.debug("Renderer setting '" + entry.getKey() + "' not applied to " + target.getClass().getSimpleName() + ": " + ex.getMessage());
      }
    }
  }
  
  @Override
  public boolean shouldSkipPropertyEncoding(String name)
  {
    // The source data, chart and plot are never written when the component is encoded; every other
    // name is decided by the superclass.
    return name.equals(P_SOURCE_DATA) || name.equals("chart") || name.equals("plot") || super.shouldSkipPropertyEncoding(name);
  }
  
  @Override
  public WBaseChart clone()
  {
    WBaseChart clone = (WBaseChart) super.clone();
    // The built chart belongs to the original; the copy starts without one until setChart is
    // called on it.
    clone.chart = null;
    // The copy gets cloned tables instead of the original's references, so setting its data or
    // bindings leaves the original's fields untouched.
    clone.sourceData = sourceData.clone();
    clone.chartBindings = chartBindings != null ? chartBindings.clone() : null;
    // A new map, so putRendererSetting on the copy does not change this chart's map; the tables
    // inside are still shared.
    clone.rendererSettings = new LinkedHashMap<String, DataTable>(rendererSettings);
    return clone;
  }
}
