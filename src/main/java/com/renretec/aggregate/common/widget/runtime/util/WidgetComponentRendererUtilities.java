package com.renretec.aggregate.common.widget.runtime.util;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JComponent;

/**
 * Helpers the renderers share for swapping what their panels show.
 */
public class WidgetComponentRendererUtilities
{
  /**
   * Makes the component the only content of the container, filling it.
   */
  public static void replaceMainComponent(Container container, JComponent component)
  {
    container.removeAll();
    if (!(container.getLayout() instanceof BorderLayout))
    {
      container.setLayout(new BorderLayout());
    }
    if (component != null)
    {
      container.add(component, BorderLayout.CENTER);
    }
    container.invalidate();
    container.validate();
    container.repaint();
    if (container instanceof JComponent)
    {
      ((JComponent) container).revalidate();
    }
  }
}
