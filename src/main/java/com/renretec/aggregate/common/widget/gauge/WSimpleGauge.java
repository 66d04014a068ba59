/*
 * Keeps a dial gauge as chart-library layer objects. The constructor seeds one dataset, a scale
 * for dataset 0, a needle, a value indicator and an empty annotation. The properties value,
 * lowerBound, upperBound and title have no fields of their own: they read and write the first
 * dataset, the first scale and the first annotation, which is why encoding skips them. Every
 * setter reports a property change, and clone() copies each layer so a copy shares no mutable part
 * with its source.
 */
package com.renretec.aggregate.common.widget.gauge;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.chart.plot.dial.DialValueIndicator;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialRange;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;

/**
 * Dial gauge drawn by the chart library: datasets (the values shown), scales by dataset index,
 * pointers, value indicators, text annotations, coloured ranges, background, frame, cap and the
 * part of the dial shown (view). A new gauge has one dataset shown by a needle on a 0..100 scale
 * with a value indicator. The layer objects are the runtime's templates: it draws clones of them.
 */
public class WSimpleGauge extends WAbstractComponent
{
  /**
   * Replaced by subclasses through setView; clone() copies it through its own clone().
   */
  private SimpleGaugeView view = new SimpleGaugeView();
  private DialBackground gaugeBackground = new DialBackground(Color.WHITE);
  private StandardDialFrame frameInternal = new StandardDialFrame();
  private DialCap cap = new DialCap();
  /**
   * LinkedHashMap keeps insertion order, so the bound accessors use the earliest inserted scale,
   * which is dataset 0's scale for a new gauge.
   */
  private Map<Integer, StandardDialScale> scales = new LinkedHashMap<Integer, StandardDialScale>();
  private List<DialPointer.Pointer> normalPointers = new ArrayList<DialPointer.Pointer>();
  private List<DialPointer.Pin> pinPointers = new ArrayList<DialPointer.Pin>();
  private List<DialValueIndicator> indicators = new ArrayList<DialValueIndicator>();
  private List<DialTextAnnotation> annotations = new ArrayList<DialTextAnnotation>();
  private List<StandardDialRange> ranges = new ArrayList<StandardDialRange>();
  /**
   * Pointers, indicators and scale keys refer to datasets by list position; the constructor's
   * dataset is index 0.
   */
  private List<DefaultValueDataset> datasets = new ArrayList<DefaultValueDataset>();
  
  public WSimpleGauge(String name)
  {
    this(name, "gauge", Res.get().getString("wSimpleGauge"));
  }
  
  /**
   * Subclasses pass their own key and description but share the dial context class and resource
   * keys.
   */
  protected WSimpleGauge(String name, String key, String description)
  {
    super(name, key, WSimpleGaugeContext.class, description, "gb_component_gauge", "ls_widgets_gauge");
    setWidth(200);
    setHeight(200);
    datasets.add(new DefaultValueDataset(0));
    // Library arguments: bounds 0 to 100, start angle -120 degrees, extent -300 degrees
    // (clockwise), a major tick every 10 units and 4 minor ticks between major ones.
    StandardDialScale scale = new StandardDialScale(0, 100, -120, -300, 10, 4);
    // Key 0 ties this scale to dataset 0.
    scales.put(0, scale);
    // The needle and the value indicator both follow dataset index 0.
    normalPointers.add(new DialPointer.Pointer(0));
    indicators.add(new DialValueIndicator(0));
    // Starts with an empty label, so getTitle returns an empty string rather than null until a
    // title is set; radius 0.7 is a fraction of the dial radius.
    DialTextAnnotation annotation = new DialTextAnnotation("");
    annotation.setRadius(0.7);
    annotations.add(annotation);
  }
  
  public SimpleGaugeView getView()
  {
    return view;
  }
  
  public void setView(SimpleGaugeView view)
  {
    SimpleGaugeView old = this.view;
    this.view = view;
    firePropertyChange("view", old, view);
  }
  
  public DialBackground getGaugeBackground()
  {
    return gaugeBackground;
  }
  
  public void setGaugeBackground(DialBackground gaugeBackground)
  {
    this.gaugeBackground = gaugeBackground;
    firePropertyChange("gaugeBackground", null, gaugeBackground);
  }
  
  public StandardDialFrame getFrameInternal()
  {
    return frameInternal;
  }
  
  public void setFrameInternal(StandardDialFrame frameInternal)
  {
    this.frameInternal = frameInternal;
    firePropertyChange("frameInternal", null, frameInternal);
  }
  
  public DialCap getCap()
  {
    return cap;
  }
  
  public void setCap(DialCap cap)
  {
    this.cap = cap;
    firePropertyChange("cap", null, cap);
  }
  
  /**
   * Scales by the index of the dataset they measure.
   */
  public Map<Integer, StandardDialScale> getScales()
  {
    return scales;
  }
  
  /**
   * The map is taken as given; its iteration order decides which scale the bound accessors use.
   */
  public void setScales(Map<Integer, StandardDialScale> scales)
  {
    this.scales = scales;
    firePropertyChange("scales", null, scales);
  }
  
  public List<DialPointer.Pointer> getNormalPointers()
  {
    return normalPointers;
  }
  
  public void setNormalPointers(List<DialPointer.Pointer> normalPointers)
  {
    this.normalPointers = normalPointers;
    firePropertyChange("normalPointers", null, normalPointers);
  }
  
  public List<DialPointer.Pin> getPinPointers()
  {
    return pinPointers;
  }
  
  public void setPinPointers(List<DialPointer.Pin> pinPointers)
  {
    this.pinPointers = pinPointers;
    firePropertyChange("pinPointers", null, pinPointers);
  }
  
  public List<DialValueIndicator> getIndicators()
  {
    return indicators;
  }
  
  public void setIndicators(List<DialValueIndicator> indicators)
  {
    this.indicators = indicators;
    firePropertyChange("indicators", null, indicators);
  }
  
  public List<DialTextAnnotation> getAnnotations()
  {
    return annotations;
  }
  
  public void setAnnotations(List<DialTextAnnotation> annotations)
  {
    this.annotations = annotations;
    firePropertyChange("annotations", null, annotations);
  }
  
  public List<StandardDialRange> getRanges()
  {
    return ranges;
  }
  
  public void setRanges(List<StandardDialRange> ranges)
  {
    this.ranges = ranges;
    firePropertyChange("ranges", null, ranges);
  }
  
  public List<DefaultValueDataset> getDatasets()
  {
    return datasets;
  }
  
  public void setDatasets(List<DefaultValueDataset> datasets)
  {
    this.datasets = datasets;
    firePropertyChange("datasets", null, datasets);
  }
  
  /**
   * Value of the first dataset.
   */
  public double getValue()
  {
    // Zero stands for both an empty list and a dataset holding no value, so callers never see
    // null; after setDatasets with an empty list, getValue() is 0.
    Number n = datasets.isEmpty() ? null : datasets.get(0).getValue();
    return n != null ? n.doubleValue() : 0;
  }
  
  public void setValue(double value)
  {
    // The old value is read before writing so the event carries it; with no dataset nothing is
    // stored but the change is still fired, and getValue stays 0.
    double old = getValue();
    if (!datasets.isEmpty())
    {
      datasets.get(0).setValue(value);
    }
    firePropertyChange("value", old, value);
  }
  
  /**
   * Bounds of the first scale.
   */
  public double getLowerBound()
  {
    // First entry in the map's iteration order, not necessarily key 0; 0 when there are no scales.
    return scales.isEmpty() ? 0 : scales.values().iterator().next().getLowerBound();
  }
  
  public void setLowerBound(double lowerBound)
  {
    double old = getLowerBound();
    if (!scales.isEmpty())
    {
      scales.values().iterator().next().setLowerBound(lowerBound);
    }
    firePropertyChange("lowerBound", old, lowerBound);
  }
  
  public double getUpperBound()
  {
    return scales.isEmpty() ? 0 : scales.values().iterator().next().getUpperBound();
  }
  
  public void setUpperBound(double upperBound)
  {
    double old = getUpperBound();
    if (!scales.isEmpty())
    {
      scales.values().iterator().next().setUpperBound(upperBound);
    }
    firePropertyChange("upperBound", old, upperBound);
  }
  
  /**
   * Text of the first annotation.
   */
  public String getTitle()
  {
    // Null only when there is no annotation at all.
    return annotations.isEmpty() ? null : annotations.get(0).getLabel();
  }
  
  public void setTitle(String title)
  {
    String old = getTitle();
    if (!annotations.isEmpty())
    {
      // Null is stored as an empty string, so after setTitle(null) getTitle returns an empty
      // string while the event reported null.
      annotations.get(0).setLabel(title != null ? title : "");
    }
    firePropertyChange("title", old, title);
  }
  
  /**
   * Only the layer objects are saved; value, bounds and title are views of them.
   */
  @Override
  public boolean shouldSkipPropertyEncoding(String name)
  {
    // These four names are the event names fired by the convenience setters; every other name is
    // decided by the base class.
    return name.equals("value") || name.equals("lowerBound") || name.equals("upperBound") || name.equals("title") || super.shouldSkipPropertyEncoding(name);
  }
  
  @Override
  public WSimpleGauge clone()
  {
    // Each layer field is reassigned below with a copy so the two gauges can be edited
    // independently.
    try
    {
      WSimpleGauge clone = (WSimpleGauge) super.clone();
      clone.view = view.clone();
      clone.gaugeBackground = (DialBackground) gaugeBackground.clone();
      clone.frameInternal = (StandardDialFrame) frameInternal.clone();
      clone.cap = (DialCap) cap.clone();
      // A new map filled in the same iteration order, so the copy's first scale is the copy of the
      // source's first scale.
      clone.scales = new LinkedHashMap<Integer, StandardDialScale>();
      for (Map.Entry<Integer, StandardDialScale> e : scales.entrySet())
      {
        clone.scales.put(e.getKey(), (StandardDialScale) e.getValue().clone());
      }
      clone.normalPointers = new ArrayList<DialPointer.Pointer>();
      for (DialPointer.Pointer p : normalPointers)
      {
        clone.normalPointers.add((DialPointer.Pointer) p.clone());
      }
      clone.pinPointers = new ArrayList<DialPointer.Pin>();
      for (DialPointer.Pin p : pinPointers)
      {
        clone.pinPointers.add((DialPointer.Pin) p.clone());
      }
      clone.indicators = new ArrayList<DialValueIndicator>();
      for (DialValueIndicator i : indicators)
      {
        clone.indicators.add((DialValueIndicator) i.clone());
      }
      clone.annotations = new ArrayList<DialTextAnnotation>();
      for (DialTextAnnotation a : annotations)
      {
        clone.annotations.add((DialTextAnnotation) a.clone());
      }
      clone.ranges = new ArrayList<StandardDialRange>();
      for (StandardDialRange r : ranges)
      {
        clone.ranges.add((StandardDialRange) r.clone());
      }
      clone.datasets = new ArrayList<DefaultValueDataset>();
      for (DefaultValueDataset d : datasets)
      {
        // A new dataset holding the same value rather than a shared one, so setting the copy's
        // value leaves the source's unchanged.
        clone.datasets.add(new DefaultValueDataset(d.getValue()));
      }
      return clone;
    }
    catch (CloneNotSupportedException ex)
    {
      // The checked exception becomes unchecked because the covariant clone() declares none.
      throw new IllegalStateException(ex);
    }
  }
}
