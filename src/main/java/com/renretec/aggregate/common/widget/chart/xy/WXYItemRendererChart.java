/*
 * Base component for XY charts drawn by an AbstractXYItemRenderer. It holds the data source
 * settings as bound properties that fire change events: source kind, variable and event series,
 * realtime and history flags, time range and unit, sorting and axis labels. The series lists are
 * copied on the way in and out, so a change reaches the chart only through the setters.
 * getRenderer builds the renderer lazily from createRenderer plus the stored settings. The
 * renderer is transient, skipped in encoding and dropped on clone, and clone also copies each
 * series.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.chart.EntitySeries;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.aggregate.common.widget.chart.WBaseChart;

/**
 * XY chart drawn by a JFreeChart item renderer. Its data come from one of three sources:
 * SOURCE_EVENTS (event series: history and new events of contexts), SOURCE_VARIABLES (variable
 * series: history and changes of context variables) or SOURCE_BINDINGS (the source data table and
 * the chart bindings series, x and y). Time series keep the items of the last timeRange
 * milliseconds when enableTimeRange is on, aligned to the timeUnit (ChartHelper time units).
 */
public abstract class WXYItemRendererChart extends WBaseChart
{
  public static final int SOURCE_EVENTS = 0;
  public static final int SOURCE_VARIABLES = 1;
  public static final int SOURCE_BINDINGS = 2;
  
  /**
   * Binding rows name a series and give its x and y; they feed the chart when the source is
   * SOURCE_BINDINGS.
   */
  public static final TableFormat BINDINGS_FORMAT = createBindingsFormat("series", "x", "y");
  
  private int source = SOURCE_BINDINGS;
  private List<VariableSeries> variableSeries = new ArrayList<VariableSeries>();
  private List<EntitySeries> eventSeries = new ArrayList<EntitySeries>();
  private boolean includeRealtime = true;
  private boolean includeHistory = true;
  private boolean enableTimeRange;
  /**
   * 3600000 milliseconds is one hour.
   */
  private long timeRange = 3600000L;
  /**
   * 1 is the seconds code of the ChartHelper time units.
   */
  private int timeUnit = 1;
  private boolean autoSort = true;
  private String domainAxisLabel;
  private String rangeAxisLabel;
  
  private transient AbstractXYItemRenderer renderer;
  
  public WXYItemRendererChart(String name, String key, Class contextClass, String description, String iconId, String helpId)
  {
    super(name, key, contextClass, description, iconId, helpId);
  }
  
  /**
   * A new renderer of the chart's kind, before the stored renderer settings are applied.
   */
  protected abstract AbstractXYItemRenderer createRenderer();
  
  /**
   * The renderer, made on first use with the stored renderer settings applied.
   */
  public synchronized AbstractXYItemRenderer getRenderer()
  {
    // Synchronized so that concurrent first callers share one renderer, with the settings applied
    // only once.
    if (renderer == null)
    {
      renderer = createRenderer();
      applyRendererSettings(renderer);
    }
    return renderer;
  }
  
  /**
   * Drops the renderer so that the next getRenderer() makes a new one (after a change of renderer
   * kind).
   */
  protected synchronized void resetRenderer()
  {
    renderer = null;
  }
  
  @Override
  public TableFormat getChartBindingsFormat()
  {
    return BINDINGS_FORMAT;
  }
  
  public int getSource()
  {
    return source;
  }
  
  public void setSource(int source)
  {
    int old = this.source;
    this.source = source;
    firePropertyChange("source", old, source);
  }
  
  public List<VariableSeries> getVariableSeries()
  {
    // A copy: changing the returned list does not change the chart.
    return new ArrayList<VariableSeries>(variableSeries);
  }
  
  public void setVariableSeries(List<VariableSeries> variableSeries)
  {
    // Both the old and the new value in the event are copies, independent of the stored list.
    List<VariableSeries> old = getVariableSeries();
    this.variableSeries = new ArrayList<VariableSeries>(variableSeries);
    firePropertyChange("variableSeries", old, getVariableSeries());
  }
  
  public List<EntitySeries> getEventSeries()
  {
    return new ArrayList<EntitySeries>(eventSeries);
  }
  
  public void setEventSeries(List<EntitySeries> eventSeries)
  {
    List<EntitySeries> old = getEventSeries();
    this.eventSeries = new ArrayList<EntitySeries>(eventSeries);
    firePropertyChange("eventSeries", old, getEventSeries());
  }
  
  public boolean isIncludeRealtime()
  {
    return includeRealtime;
  }
  
  public void setIncludeRealtime(boolean includeRealtime)
  {
    boolean old = this.includeRealtime;
    this.includeRealtime = includeRealtime;
    firePropertyChange("includeRealtime", old, includeRealtime);
  }
  
  public boolean isEnableTimeRange()
  {
    return enableTimeRange;
  }
  
  public void setEnableTimeRange(boolean enableTimeRange)
  {
    boolean old = this.enableTimeRange;
    this.enableTimeRange = enableTimeRange;
    firePropertyChange("enableTimeRange", old, enableTimeRange);
  }
  
  public long getTimeRange()
  {
    return timeRange;
  }
  
  public void setTimeRange(long timeRange)
  {
    long old = this.timeRange;
    this.timeRange = timeRange;
    firePropertyChange("timeRange", old, timeRange);
  }
  
  public int getTimeUnit()
  {
    return timeUnit;
  }
  
  public void setTimeUnit(int timeUnit)
  {
    int old = this.timeUnit;
    this.timeUnit = timeUnit;
    firePropertyChange("timeUnit", old, timeUnit);
  }
  
  public boolean isAutoSort()
  {
    return autoSort;
  }
  
  public void setAutoSort(boolean autoSort)
  {
    boolean old = this.autoSort;
    this.autoSort = autoSort;
    firePropertyChange("autoSort", old, autoSort);
  }
  
  public String getDomainAxisLabel()
  {
    return domainAxisLabel;
  }
  
  public void setDomainAxisLabel(String domainAxisLabel)
  {
    String old = this.domainAxisLabel;
    this.domainAxisLabel = domainAxisLabel;
    firePropertyChange("domainAxisLabel", old, domainAxisLabel);
  }
  
  public String getRangeAxisLabel()
  {
    return rangeAxisLabel;
  }
  
  public void setRangeAxisLabel(String rangeAxisLabel)
  {
    String old = this.rangeAxisLabel;
    this.rangeAxisLabel = rangeAxisLabel;
    firePropertyChange("rangeAxisLabel", old, rangeAxisLabel);
  }
  
  @Override
  public boolean shouldSkipPropertyEncoding(String name)
  {
    return name.equals("renderer") || super.shouldSkipPropertyEncoding(name);
  }
  
  @Override
  public WXYItemRendererChart clone()
  {
    WXYItemRendererChart clone = (WXYItemRendererChart) super.clone();
    // The renderer is rebuilt on first use by the copy, and the series are cloned one by one, so
    // editing the copy's series leaves the original unchanged.
    clone.renderer = null;
    clone.variableSeries = new ArrayList<VariableSeries>();
    for (VariableSeries vs : variableSeries)
    {
      clone.variableSeries.add(vs.clone());
    }
    clone.eventSeries = new ArrayList<EntitySeries>();
    for (EntitySeries es : eventSeries)
    {
      clone.eventSeries.add(es.clone());
    }
    return clone;
  }
  
  public boolean isIncludeHistory()
  {
    return includeHistory;
  }
  
  public void setIncludeHistory(boolean includeHistory)
  {
    Object old = this.includeHistory;
    this.includeHistory = includeHistory;
    firePropertyChange("includeHistory", old, includeHistory);
  }
}
