/*
 * Stacks the representations of a layered panel's children in one JPanel with OverlayLayout. Each
 * representation is looked up by child name from the engine's viewer, and children without one are
 * left out. Swing paints the component at index 0 last, so the first child ends up on top.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.containers;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WLayeredPanel;
import com.renretec.aggregate.common.widget.context.WLayeredPanelContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

/**
 * Layers drawn over each other, the first layer on top; layers are see-through unless opaque.
 */
public class LayeredPanelSwingRenderer extends DefaultSwingComponentRenderer<WLayeredPanel, WLayeredPanelContext, JPanel, SwingRendererSupport>
{
  public LayeredPanelSwingRenderer(WLayeredPanelContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JPanel createRender()
  {
    JPanel panel = new JPanel();
    // OverlayLayout lays every child over the same area instead of side by side.
    panel.setLayout(new OverlayLayout(panel));
    for (WComponent child : getComponent().getChildren())
    {
      // The engine's viewer must be an AbstractSwingViewer, or this cast fails.
      JComponent rep = ((AbstractSwingViewer) getEngine().getViewer()).getComponentRepresentation(child.getName());
      if (rep != null)
      {
        // An alignment of 0.5 on both axes centres layers of different sizes over each other. For
        // example, a 100x50 layer over a 200x100 one sits 50 pixels in from the left and 25 down.
        rep.setAlignmentX(0.5f);
        rep.setAlignmentY(0.5f);
        panel.add(rep);
      }
    }
    return panel;
  }
}
