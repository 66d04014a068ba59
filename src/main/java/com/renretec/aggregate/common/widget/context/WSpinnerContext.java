package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WSpinner;

/**
 * Context of the spinner component.
 */
public class WSpinnerContext extends WAbstractContext<WComponentContext, WSpinner>
{
  public static final TableFormat VFT_VALUE = new TableFormat(1, 1, "<value><E><D=" + Res.get().getString("wValue") + ">");
  public static final TableFormat VFT_MINIMUM = new TableFormat(1, 1, "<minimum><E><D=" + Res.get().getString("wMinimum") + ">");
  /**
   * maximum and stepSize carry A tags of 100 and 1, while value and minimum have none.
   */
  public static final TableFormat VFT_MAXIMUM = new TableFormat(1, 1, "<maximum><E><A=100><D=" + Res.get().getString("wMaximum") + ">");
  public static final TableFormat VFT_STEP_SIZE = new TableFormat(1, 1, "<stepSize><E><A=1><D=" + Res.get().getString("wStepSize") + ">");
  public static final TableFormat VFT_EDITABLE = new TableFormat(1, 1, "<editable><B><A=1><D=" + Res.get().getString("wEditable") + ">");
  
  public WSpinnerContext(WSpinner component, WidgetTemplate widget)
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
    // Calling super first keeps the inherited definitions ahead of the spinner's own.
    super.createVariableDefinitions();
    addComponentPropertyDefinition("value", Res.get().getString("wValue"), VFT_VALUE);
    addComponentPropertyDefinition("minimum", Res.get().getString("wMinimum"), VFT_MINIMUM);
    addComponentPropertyDefinition("maximum", Res.get().getString("wMaximum"), VFT_MAXIMUM);
    addComponentPropertyDefinition("stepSize", Res.get().getString("wStepSize"), VFT_STEP_SIZE);
    addComponentPropertyDefinition("editable", Res.get().getString("wEditable"), VFT_EDITABLE);
  }
}
