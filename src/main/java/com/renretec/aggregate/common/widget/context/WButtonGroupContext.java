package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WButtonGroup;

/**
 * Context of a button group. A group has nothing to show, so it keeps none of the appearance
 * variables; custom properties remain.
 */
public class WButtonGroupContext extends WAbstractContext<WComponentContext, WButtonGroup>
{
  public WButtonGroupContext(WButtonGroup component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    for (String name : new String[] { V_ENABLED, V_VISIBLE, V_OPAQUE, V_BACKGROUND, V_FOREGROUND, V_FONT, V_TOOLTIP_TEXT, V_CURSOR, V_BORDER, V_POPUP_MENU, V_WIDTH, V_HEIGHT })
    {
      removeVariableDefinition(name);
    }
  }
}
