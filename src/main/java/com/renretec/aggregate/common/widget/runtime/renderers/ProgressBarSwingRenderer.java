/*
 * Makes a plain JProgressBar for a component and adds no property handling of its own. Value,
 * minimum, maximum, orientation and string are left to the renderer support, which copies
 * component properties to JProgressBar setters of the same name.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import javax.swing.JProgressBar;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A progress bar over the component's value, minimum, maximum, orientation and string.
 */
public class ProgressBarSwingRenderer extends DefaultSwingComponentRenderer<WComponent, WComponentContext, JProgressBar, SwingRendererSupport>
{
  public ProgressBarSwingRenderer(WComponentContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JProgressBar createRender()
  {
    return new JProgressBar();
  }
}
