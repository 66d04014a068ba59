/*
 * Publishes a device component's device, image, matrix colour and labels as context variables,
 * each mapped straight onto the component property of the same name after the base definitions.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WDevice;

/**
 * Context of a device component: the device, its image, matrix colour and labels.
 */
public class WDeviceContext extends WAbstractContext<WComponentContext, WDevice>
{
  /**
   * Single-record formats for the device reference, its image and its colour.
   */
  public static final TableFormat VFT_DEVICE = new TableFormat(1, 1, "<device><S><F=N><E=context><D=" + Res.get().getString("wDevice") + ">");
  public static final TableFormat VFT_IMAGE = new TableFormat(1, 1, "<image><A><F=N><D=" + Res.get().getString("wImage") + ">");
  public static final TableFormat VFT_COLOR = new TableFormat(1, 1, "<color><C><D=" + Res.get().getString("wMatrixColor") + ">");
  
  public WDeviceContext(WDevice component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    addComponentPropertyDefinition("device", Res.get().getString("wDevice"), VFT_DEVICE);
    addComponentPropertyDefinition("image", Res.get().getString("wImage"), VFT_IMAGE);
    addComponentPropertyDefinition("color", Res.get().getString("wMatrixColor"), VFT_COLOR);
    // The labels property gets no format, unlike the three properties above.
    addComponentPropertyDefinition("labels", Res.get().getString("wLabels"), null);
  }
}
