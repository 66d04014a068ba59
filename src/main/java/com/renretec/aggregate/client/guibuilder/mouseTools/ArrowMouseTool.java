/*
 * Lets the user drag out an arrow on the builder's overlay. Moving the mouse collapses the line to
 * the cursor, and a left drag stretches its end point. A left release adds the arrow as a
 * component and resets the line. While dragging, the overlay paints a sample arrow outline sized
 * to the drag length and turned toward the end point. The shared shape field serves as both the
 * preview and the source of the created component.
 */
package com.renretec.aggregate.client.guibuilder.mouseTools;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.drawing.WArrow;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

public class ArrowMouseTool extends MouseTool<Line2D>
{
  public ArrowMouseTool(GUIBuilder guiBuilder)
  {
    super(guiBuilder);
  }
  
  @Override
  public void activate()
  {
    super.activate();
    guiBuilder.getWorkPane().repaint();
  }
  
  @Override
  public void paintOverlayPanel(Graphics2D g)
  {
    if (shapeIsEmpty())
      return;
    
    // The WArrow sample is sized by the drag length, then moved to the start point and rotated by
    // the direction vector. The two-argument rotate takes a vector, not an angle. For example, a
    // drag from (10,10) to (10,60) gives a length of 50.
    float length = (float) shape.getP1().distance(shape.getP2());
    Area area = WArrow.arrowSample(10, length, 20, 20);
    AffineTransform tr = AffineTransform.getTranslateInstance(shape.getX1(), shape.getY1());
    tr.rotate(shape.getX2() - shape.getX1(), shape.getY2() - shape.getY1());
    Shape s = tr.createTransformedShape(area);
    g.draw(s);
  }
  
  @Override
  public void mouseReleased(MouseEvent e)
  {
    if (!SwingUtilities.isLeftMouseButton(e))
      return;
    
    // The component must be added before mouseMoved collapses the line to a single point, because
    // after that shapeIsEmpty would make addComponent skip.
    addComponent();
    mouseMoved(e);
    guiBuilder.getWorkPane().repaint();
  }
  
  @Override
  public void mouseMoved(MouseEvent e)
  {
    shape.setLine(e.getPoint(), e.getPoint());
  }
  
  @Override
  public void mouseDragged(MouseEvent e)
  {
    if (!SwingUtilities.isLeftMouseButton(e))
      return;
    
    shape.setLine(shape.getP1(), e.getPoint());
    guiBuilder.getWorkPane().repaint();
  }
  
  @Override
  protected Line2D createShape()
  {
    // A new Float line runs from (0,0) to (0,0), so shapeIsEmpty holds until the first drag.
    return new Line2D.Float();
  }
  
  @Override
  public WComponent createComponent(String name)
  {
    Polygon polygon = new Polygon();
    Point2D p1 = shape.getP1();
    Point2D p2 = shape.getP2();
    // Both ends are truncated to int and kept in overlay coordinates. Unlike the ellipse and
    // polygon tools, nothing is shifted to the origin.
    polygon.addPoint((int) p1.getX(), (int) p1.getY());
    polygon.addPoint((int) p2.getX(), (int) p2.getY());
    
    WArrow arrow = new WArrow(name);
    arrow.buildFromPolygon(polygon);
    
    return arrow;
  }
}
