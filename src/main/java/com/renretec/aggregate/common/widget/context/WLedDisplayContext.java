/*
 * Defines the configurable properties of an LED display widget component. When its variable
 * definitions are created it starts from the inherited set, drops the enabled, opaque and font
 * variables, reuses the text and alignment definitions of the text and button contexts, and adds
 * the dot, gap and padding properties described by the table formats below.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.FCInsets;
import com.renretec.aggregate.common.widget.component.WLedDisplay;

public class WLedDisplayContext extends WAbstractContext<WComponentContext, WLedDisplay>
{
  public static final String V_DOT_OFF_COLOR = "dotOffColor";
  public static final String V_DOT_WIDTH = "dotWidth";
  public static final String V_DOT_HEIGHT = "dotHeight";
  public static final String V_HORIZONTAL_GAP = "horizontalGap";
  public static final String V_VERTICAL_GAP = "verticalGap";
  public static final String V_PADDING = "padding";

  /**
   * Each format holds one field named after its property constant: the dot-off color uses the C
   * type, and the size and gap values use I.
   */
  public static final TableFormat VFT_DOT_OFF_COLOR = new TableFormat(1, 1, "<" + V_DOT_OFF_COLOR + "><C>");
  public static final TableFormat VFT_DOT_WIDTH = new TableFormat(1, 1, "<" + V_DOT_WIDTH + "><I>");
  public static final TableFormat VFT_DOT_HEIGHT = new TableFormat(1, 1, "<" + V_DOT_HEIGHT + "><I>");
  public static final TableFormat VFT_HORIZONTAL_GAP = new TableFormat(1, 1, "<" + V_HORIZONTAL_GAP + "><I>");
  public static final TableFormat VFT_VERTICAL_GAP = new TableFormat(1, 1, "<" + V_VERTICAL_GAP + "><I>");

  public WLedDisplayContext(WLedDisplay component, WidgetTemplate widget)
  {
    super(component, widget);
  }

  @Override
  protected void createVariableDefinitions()
  {
    // The removals come after the superclass call so that they act on the definitions it has just
    // created.
    super.createVariableDefinitions();

    removeVariableDefinition(V_ENABLED);
    removeVariableDefinition(V_OPAQUE);
    removeVariableDefinition(V_FONT);

    addVariableDefinition(WTextComponentContext.TEXT_VD);
    addVariableDefinition(WTextComponentContext.HORIZONTAL_ALIGNMENT_VD);
    addVariableDefinition(WButtonContext.VERTICAL_ALIGNMENT_VD);
    addComponentPropertyDefinition(V_DOT_OFF_COLOR, Res.get().getString("wDotOffColor"), VFT_DOT_OFF_COLOR);
    addComponentPropertyDefinition(V_DOT_WIDTH, Res.get().getString("wDotWidth"), VFT_DOT_WIDTH);
    addComponentPropertyDefinition(V_DOT_HEIGHT, Res.get().getString("wDotHeight"), VFT_DOT_HEIGHT);
    addComponentPropertyDefinition(V_HORIZONTAL_GAP, Res.get().getString("wHorizontalGap"), VFT_HORIZONTAL_GAP);
    addComponentPropertyDefinition(V_VERTICAL_GAP, Res.get().getString("wVerticalGap"), VFT_VERTICAL_GAP);
    // Padding has no format of its own here; it takes its layout from FCInsets.FORMAT.
    addComponentPropertyDefinition(V_PADDING, Res.get().getString("chPadding"), FCInsets.FORMAT);
  }
}
