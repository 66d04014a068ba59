/*
 * Registers a slider's range, value, orientation, tick spacing and painting flags as single-record
 * component property definitions, after those inherited from WAbstractContext. Ten formats are
 * static and shared by all slider contexts, with their descriptions fixed when the class loads.
 * paintTrack is the exception, since its format is built on every createVariableDefinitions call.
 * getDefaultPropertyName points at value, the property registered third.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WSlider;

/**
 * Context of a slider: value, range, orientation and ticks.
 */
public class WSliderContext extends WAbstractContext<WComponentContext, WSlider>
{
  /**
   * minimum and maximum are plain integer fields here with no A tag, unlike the progress bar's
   * maximum.
   */
  public static final TableFormat VFT_MINIMUM = new TableFormat(1, 1, "<minimum><I><D=" + Res.get().getString("wMinimum") + ">");
  public static final TableFormat VFT_MAXIMUM = new TableFormat(1, 1, "<maximum><I><D=" + Res.get().getString("wMaximum") + ">");
  public static final TableFormat VFT_VALUE = new TableFormat(1, 1, "<value><I><D=" + Res.get().getString("wValue") + ">");
  public static final TableFormat VFT_ORIENTATION = new TableFormat(1, 1, "<orientation><I><D=" + Res.get().getString("wOrientation") + ">");
  /**
   * Major and minor spacing are separate integer properties, and nothing in this class relates
   * them to each other or to the range.
   */
  public static final TableFormat VFT_MAJOR_TICK_SPACING = new TableFormat(1, 1, "<majorTickSpacing><I><D=" + Res.get().getString("wMajorTickSpacing") + ">");
  public static final TableFormat VFT_MINOR_TICK_SPACING = new TableFormat(1, 1, "<minorTickSpacing><I><D=" + Res.get().getString("wMinorTickSpacing") + ">");
  public static final TableFormat VFT_PAINT_TICKS = new TableFormat(1, 1, "<paintTicks><B><D=" + Res.get().getString("wPaintTicks") + ">");
  public static final TableFormat VFT_PAINT_LABELS = new TableFormat(1, 1, "<paintLabels><B><D=" + Res.get().getString("wPaintLabels") + ">");
  public static final TableFormat VFT_SNAP_TO_TICKS = new TableFormat(1, 1, "<snapToTicks><B><D=" + Res.get().getString("wSnapToTicks") + ">");
  public static final TableFormat VFT_INVERTED = new TableFormat(1, 1, "<inverted><B><D=" + Res.get().getString("wInverted") + ">");
  
  public WSliderContext(WSlider component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  public String getDefaultPropertyName()
  {
    // Returns the same literal used in the value registration below, so the two literals must
    // change together to keep naming one property.
    return "value";
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // Ranges are registered before value here, whereas the progress bar context registers value
    // first.
    super.createVariableDefinitions();
    addComponentPropertyDefinition("minimum", Res.get().getString("wMinimum"), VFT_MINIMUM);
    addComponentPropertyDefinition("maximum", Res.get().getString("wMaximum"), VFT_MAXIMUM);
    addComponentPropertyDefinition("value", Res.get().getString("wValue"), VFT_VALUE);
    addComponentPropertyDefinition("orientation", Res.get().getString("wOrientation"), VFT_ORIENTATION);
    addComponentPropertyDefinition("majorTickSpacing", Res.get().getString("wMajorTickSpacing"), VFT_MAJOR_TICK_SPACING);
    addComponentPropertyDefinition("minorTickSpacing", Res.get().getString("wMinorTickSpacing"), VFT_MINOR_TICK_SPACING);
    addComponentPropertyDefinition("paintTicks", Res.get().getString("wPaintTicks"), VFT_PAINT_TICKS);
    addComponentPropertyDefinition("paintLabels", Res.get().getString("wPaintLabels"), VFT_PAINT_LABELS);
    addComponentPropertyDefinition("snapToTicks", Res.get().getString("wSnapToTicks"), VFT_SNAP_TO_TICKS);
    addComponentPropertyDefinition("inverted", Res.get().getString("wInverted"), VFT_INVERTED);
    // The only flag here with an A=1 tag and the only format not held in a static field, so each
    // context gets a fresh TableFormat and a fresh description lookup.
    addComponentPropertyDefinition("paintTrack", Res.get().getString("wPaintTrack"), new TableFormat(1, 1, "<paintTrack><B><A=1><D=" + Res.get().getString("wPaintTrack") + ">"));
  }
}
