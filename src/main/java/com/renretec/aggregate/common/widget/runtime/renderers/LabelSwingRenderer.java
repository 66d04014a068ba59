/*
 * Renders a WLabel as an empty JLabel. This class sets no text or icon itself and adds no property
 * handling, so both come from the inherited renderer behaviour.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import javax.swing.JLabel;

import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.context.WLabelContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A label showing the component's text and icon.
 */
public class LabelSwingRenderer extends DefaultSwingComponentRenderer<WLabel, WLabelContext, JLabel, SwingRendererSupport>
{
  public LabelSwingRenderer(WLabelContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JLabel createRender()
  {
    return new JLabel();
  }
}
