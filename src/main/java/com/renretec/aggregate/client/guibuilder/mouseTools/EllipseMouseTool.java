/*
 * Draws an ellipse by dragging. Each mouse move records the start corner, and a left drag sets the
 * frame from that corner to the cursor. A left release adds the component and zeroes the frame.
 * RectangleMouseTool reuses this same flow with a different shape.
 */
package com.renretec.aggregate.client.guibuilder.mouseTools;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.drawing.WEllipse;

import java.awt.Polygon;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;

import javax.swing.SwingUtilities;

public class EllipseMouseTool extends MouseTool<RectangularShape>
{
  /**
   * Only mouseMoved updates this field, not mouseDragged, so during a drag it stays at the last
   * cursor position before the button went down.
   */
  private Point2D.Float start = new Point2D.Float();
  
  public EllipseMouseTool(GUIBuilder guiBuilder)
  {
    super(guiBuilder);
  }
  
  @Override
  protected RectangularShape createShape()
  {
    return new Ellipse2D.Float();
  }
  
  @Override
  public void activate()
  {
    super.activate();
    clear();
  }
  
  @Override
  public WComponent createComponent(String name)
  {
    Polygon translatedPolygon = new Polygon();
    translatedPolygon.addPoint(0, 0);
    // Only width and height go into the component polygon; the position comes from the shape
    // bounds in addComponent. setFrameFromDiagonal normalizes the corners, so a drag from (40,30)
    // to (10,90) gives 30 by 60 either way.
    translatedPolygon.addPoint((int) shape.getWidth(), (int) shape.getHeight());
    
    WEllipse ellipse = new WEllipse(name);
    ellipse.buildFromPolygon(translatedPolygon);
    
    return ellipse;
  }
  
  @Override
  public void mouseDragged(MouseEvent e)
  {
    if (!SwingUtilities.isLeftMouseButton(e))
      return;
    
    Point2D.Float point = new Point2D.Float(e.getPoint().x, e.getPoint().y);
    shape.setFrameFromDiagonal(start, point);
    guiBuilder.getWorkPane().repaint();
  }
  
  @Override
  public void mouseReleased(MouseEvent e)
  {
    if (!SwingUtilities.isLeftMouseButton(e))
      return;
    addComponent();
    clear();
  }
  
  @Override
  public void mouseMoved(MouseEvent e)
  {
    start = new Point2D.Float(e.getPoint().x, e.getPoint().y);
  }
  
  private void clear()
  {
    // A zero frame makes shapeIsEmpty true, so a release without a drag adds nothing.
    shape.setFrame(0, 0, 0, 0);
    guiBuilder.getWorkPane().repaint();
  }
}
