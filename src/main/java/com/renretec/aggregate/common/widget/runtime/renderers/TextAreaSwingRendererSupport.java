/*
 * Gives a text area's width and height to its scroll pane instead of to the area, so long text
 * scrolls inside a fixed box. Width and height changes are applied here and never reach the common
 * handling; other properties do. start applies the size once so a component that already has one
 * is sized from the beginning.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import java.awt.Dimension;

import javax.swing.JComponent;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Support of text areas: the component's size goes to the scroll pane around the area, not to the
 * area itself, so that long text scrolls.
 */
public class TextAreaSwingRendererSupport extends SwingRendererSupport<WComponent, WComponentContext, JComponent>
{
  public TextAreaSwingRendererSupport(AbstractSwingRenderer<WComponent, WComponentContext, JComponent, ? extends SwingRendererSupport> renderer)
  {
    super(renderer);
  }
  
  @Override
  public void initRender(JComponent render)
  {
    super.initRender(render);
    // Clears any preferred size on the area so it can grow with its text inside the pane.
    render.setPreferredSize(null);
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    if ("width".equals(property) || "height".equals(property))
    {
      WComponent c = getRenderer().getComponent();
      JComponent rep = getRenderer().getRepresentation();
      // A size is applied only when both sides are positive; for example width 200 and height 0
      // leaves the previous size in place.
      if (c.getWidth() > 0 && c.getHeight() > 0)
      {
        rep.setPreferredSize(new Dimension(c.getWidth(), c.getHeight()));
        rep.revalidate();
      }
      // Returning here keeps the common handling from sizing the area itself.
      return;
    }
    super.componentPropertyChanged(property);
  }
  
  @Override
  public void start()
  {
    super.start();
    // Asking for "width" is enough, since both width and height are read together.
    componentPropertyChanged("width");
  }
}
