/*
 * Paints a shape component onto a transparent JComponent. Each paint takes a copy of the Graphics,
 * and the static paintShape fills and then outlines the component's figure on that copy before
 * disposing it. Any property change goes through the usual handling and then repaints, so the
 * figure follows the component's current state.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.JComponent;

import com.renretec.aggregate.common.widget.drawing.WAbstractShape;
import com.renretec.aggregate.common.widget.drawing.WShapeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * Draws a shape component's figure: filled with its fill colour when filled, outlined with its
 * line colour and width. Any property change repaints it.
 */
public class ShapeSwingRenderer extends DefaultSwingComponentRenderer<WAbstractShape, WShapeContext, JComponent, SwingRendererSupport>
{
  public ShapeSwingRenderer(WShapeContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JComponent createRender()
  {
    JComponent c = new JComponent()
    {
      @Override
      protected void paintComponent(Graphics g)
      {
        // A copy is passed because paintShape disposes the Graphics it receives; passing g itself
        // would dispose the Swing painting context.
        paintShape((Graphics2D) g.create(), ShapeSwingRenderer.this.getComponent());
      }
    };
    // Not opaque, so areas outside the figure show whatever lies beneath.
    c.setOpaque(false);
    return c;
  }
  
  public static void paintShape(Graphics2D g, WAbstractShape component)
  {
    try
    {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      Shape shape = component.getShape();
      if (shape == null)
      {
        return;
      }
      // Fill comes first so the outline is drawn over the fill's edge; an unfilled shape or a
      // missing fill colour leaves the inside clear.
      if (component.isFilled() && component.getFillColor() != null)
      {
        g.setColor(component.getFillColor());
        g.fill(shape);
      }
      // A null line colour or a width of zero or less draws no outline at all.
      if (component.getLineColor() != null && component.getLineWidth() > 0)
      {
        g.setColor(component.getLineColor());
        g.setStroke(new BasicStroke(component.getLineWidth()));
        g.draw(shape);
      }
    }
    finally
    {
      g.dispose();
    }
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    super.componentPropertyChanged(property);
    getRender().repaint();
  }
}
