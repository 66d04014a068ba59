/*
 * Shows a vector drawing component as a transparent panel holding at most one SVG canvas. A
 * "drawing" change disposes the old canvas and fills the panel with a new one; a geometry property
 * change is handled in the common way first and then applied to the current canvas's document.
 * Stopping the renderer disposes the canvas.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import com.renretec.aggregate.common.widget.component.WVectorDrawing;
import com.renretec.aggregate.common.widget.context.WVectorDrawingContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.util.JVectorDrawingCanvas;

/**
 * A panel holding the SVG canvas of the component's drawing; a new drawing makes a new canvas,
 * a geometry property is applied to the loaded document.
 */
public class VectorDrawingSwingRenderer extends DefaultSwingComponentRenderer<WVectorDrawing, WVectorDrawingContext, JPanel, SwingRendererSupport> implements VectorDrawingRenderer
{
  /**
   * The canvas now in the panel, or null when the drawing is missing or unreadable; it is always
   * disposed before being replaced.
   */
  private JVectorDrawingCanvas canvas;
  
  public VectorDrawingSwingRenderer(WVectorDrawingContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JPanel createRender()
  {
    JPanel panel = new JPanel(new BorderLayout());
    // Transparent, so only the drawing is seen.
    panel.setOpaque(false);
    fill(panel);
    return panel;
  }
  
  private void fill(JPanel panel)
  {
    // Disposing before removal releases the old canvas even when no new one can be made.
    disposeCanvas();
    panel.removeAll();
    // The cast picks the builder-listener overload of render.
    canvas = VectorDrawingRendererHelper.render(this, null, (org.apache.batik.swing.svg.GVTTreeBuilderListener) null);
    if (canvas != null)
    {
      panel.add(canvas, BorderLayout.CENTER);
    }
    // The children changed, possibly after the panel was already shown, so layout and painting are
    // asked for again.
    panel.revalidate();
    panel.repaint();
  }
  
  private void disposeCanvas()
  {
    if (canvas != null)
    {
      canvas.dispose();
      canvas = null;
    }
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    if ("drawing".equals(property))
    {
      // A new drawing always gets a new canvas; the old document is not reused.
      fill(getRender());
      return;
    }
    if (VectorDrawingRendererHelper.GEOMETRY_PROPERTIES.contains(property))
    {
      super.componentPropertyChanged(property);
      // Applied after the common handling, so a width or height change is in place before the
      // geometry is recomputed.
      VectorDrawingRendererHelper.handleGeometryParameters(this, canvas);
      return;
    }
    super.componentPropertyChanged(property);
  }
  
  @Override
  public void stop()
  {
    // The canvas is disposed before the common stop.
    disposeCanvas();
    super.stop();
  }
}
