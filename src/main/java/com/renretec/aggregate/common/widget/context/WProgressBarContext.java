/*
 * Exposes a progress bar's value, range, orientation and display flags as component property
 * definitions, each with a single-record format. The formats are static and shared by every
 * progress bar context, so their descriptions are fetched from Res once, when the class loads. The
 * description passed to each definition, by contrast, is fetched again on every
 * createVariableDefinitions call.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WProgressBar;

/**
 * Context of the progressBar component.
 */
public class WProgressBarContext extends WAbstractContext<WComponentContext, WProgressBar>
{
  public static final TableFormat VFT_VALUE = new TableFormat(1, 1, "<value><I><D=" + Res.get().getString("wValue") + ">");
  public static final TableFormat VFT_MINIMUM = new TableFormat(1, 1, "<minimum><I><D=" + Res.get().getString("wMinimum") + ">");
  /**
   * Unlike minimum, maximum carries an A=100 tag; among the flags, stringPainted has A=1 while
   * indeterminate has none.
   */
  public static final TableFormat VFT_MAXIMUM = new TableFormat(1, 1, "<maximum><I><A=100><D=" + Res.get().getString("wMaximum") + ">");
  public static final TableFormat VFT_ORIENTATION = new TableFormat(1, 1, "<orientation><I><D=" + Res.get().getString("wOrientation") + ">");
  public static final TableFormat VFT_STRING_PAINTED = new TableFormat(1, 1, "<stringPainted><B><A=1><D=" + Res.get().getString("wStringPainted") + ">");
  public static final TableFormat VFT_INDETERMINATE = new TableFormat(1, 1, "<indeterminate><B><D=" + Res.get().getString("wIndeterminate") + ">");
  
  public WProgressBarContext(WProgressBar component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  public String getDefaultPropertyName()
  {
    return "value";
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // The inherited definitions are created first, so these six follow them.
    super.createVariableDefinitions();
    addComponentPropertyDefinition("value", Res.get().getString("wValue"), VFT_VALUE);
    addComponentPropertyDefinition("minimum", Res.get().getString("wMinimum"), VFT_MINIMUM);
    addComponentPropertyDefinition("maximum", Res.get().getString("wMaximum"), VFT_MAXIMUM);
    addComponentPropertyDefinition("orientation", Res.get().getString("wOrientation"), VFT_ORIENTATION);
    addComponentPropertyDefinition("stringPainted", Res.get().getString("wStringPainted"), VFT_STRING_PAINTED);
    addComponentPropertyDefinition("indeterminate", Res.get().getString("wIndeterminate"), VFT_INDETERMINATE);
  }
}
