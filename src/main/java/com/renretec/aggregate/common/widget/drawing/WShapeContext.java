/*
 * Publishes a drawn shape's settings as context variables for every shape kind, since
 * WAbstractShape names this class as its context. After the base definitions it drops the font and
 * foreground definitions. It then adds line colour, line width, fill colour and filling as
 * component properties, each with a one-record format holding a single field.
 */
package com.renretec.aggregate.common.widget.drawing;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Context of a drawn shape: line colour and width, fill colour and filling.
 */
public class WShapeContext extends WAbstractContext<WComponentContext, WAbstractShape>
{
  /**
   * The field names match the shape's bean properties lineColor, lineWidth, fillColor and filled.
   */
  public static final TableFormat VFT_LINE_COLOR = new TableFormat(1, 1, "<lineColor><C><F=N><D=" + Res.get().getString("wLineColor") + ">");
  public static final TableFormat VFT_LINE_WIDTH = new TableFormat(1, 1, "<lineWidth><F><A=1><D=" + Res.get().getString("wLineWidth") + "><V=<L=0 100>>");
  public static final TableFormat VFT_FILL_COLOR = new TableFormat(1, 1, "<fillColor><C><F=N><D=" + Res.get().getString("wFillColor") + ">");
  public static final TableFormat VFT_FILLED = new TableFormat(1, 1, "<filled><B><D=" + Res.get().getString("wFilled") + ">");
  
  public WShapeContext(WAbstractShape component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    // This must run after super.createVariableDefinitions, which creates the definitions being
    // removed.
    removeVariableDefinition(V_FONT);
    removeVariableDefinition(V_FOREGROUND);
    addComponentPropertyDefinition("lineColor", Res.get().getString("wLineColor"), VFT_LINE_COLOR);
    addComponentPropertyDefinition("lineWidth", Res.get().getString("wLineWidth"), VFT_LINE_WIDTH);
    addComponentPropertyDefinition("fillColor", Res.get().getString("wFillColor"), VFT_FILL_COLOR);
    addComponentPropertyDefinition("filled", Res.get().getString("wFilled"), VFT_FILLED);
  }
}
