/*
 * Builds a polygon point by point, where the last point always floats with the cursor. A left
 * press fixes the floating point and appends a new one, and a right press removes the last point.
 * A left double click adds the component, while a right double click discards the drawing. Before
 * the component is built, the floating point is dropped and the rest are shifted to the origin.
 * PolylineMouseTool reuses this input with an open-line preview.
 */
package com.renretec.aggregate.client.guibuilder.mouseTools;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.drawing.WPolygon;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class PolygonMouseTool extends MouseTool<Polygon>
{
  public PolygonMouseTool(GUIBuilder guiBuilder)
  {
    super(guiBuilder);
  }
  
  @Override
  protected Polygon createShape()
  {
    // Starting with one point gives mouseMoved an npoints-1 slot to write into; clear restores the
    // same state.
    Polygon polygon = new Polygon();
    polygon.addPoint(0, 0);
    return polygon;
  }
  
  @Override
  public void activate()
  {
    super.activate();
    clear();
  }
  
  @Override
  public void mousePressed(MouseEvent e)
  {
    if (e.getButton() == MouseEvent.BUTTON1)
    {
      // A point is appended only if the last two points differ by more than SENSITIVITY on some
      // axis. After a press at (100,100) with no move, both points are (100,100), so the second
      // press of a double click adds nothing.
      if (shape.npoints < 2 || Math.abs(shape.xpoints[shape.npoints - 2] - shape.xpoints[shape.npoints - 1]) > SENSITIVITY || Math.abs(shape.ypoints[shape.npoints - 2] - shape.ypoints[shape.npoints - 1]) > SENSITIVITY)
        shape.addPoint(e.getX(), e.getY());
    }
    
    if (e.getButton() == MouseEvent.BUTTON3)
    {
      // Decrementing npoints drops the floating point. mouseMoved then moves the last fixed point
      // to the cursor, making it the new floating point. At least one point always remains.
      if (shape.npoints> 1)
        shape.npoints--;
      mouseMoved(e);
    }
    guiBuilder.getWorkPane().repaint();
  }
  
  @Override
  public void mouseClicked(MouseEvent e)
  {
    if (e.getClickCount() == 2)
    {
      if (e.getButton() == MouseEvent.BUTTON1)
      {
        addComponent();
        clear();
      }
      if (e.getButton() == MouseEvent.BUTTON3)
      {
        clear();
      }
    }
  }
  
  @Override
  public void mouseMoved(MouseEvent e)
  {
    shape.xpoints[shape.npoints - 1] = e.getX();
    shape.ypoints[shape.npoints - 1] = e.getY();
    guiBuilder.getWorkPane().repaint();
  }
  
  @Override
  protected void addComponent()
  {
    // xpoints and npoints are edited directly elsewhere, so the cached bounds must be reset before
    // shapeIsEmpty and addComponent read them.
    shape.invalidate();
    super.addComponent();
  }
  
  @Override
  public WComponent createComponent(String name)
  {
    Polygon polygon = preparePolygon();
    
    WPolygon component = new WPolygon(name);
    component.buildFromPolygon(polygon);
    
    return component;
  }
  
  protected Polygon preparePolygon()
  {
    // For example, with points (50,40), (80,90) and the cursor point, the cursor point is dropped,
    // the bounds start at (50,40), and the result is (0,0) and (30,50).
    Polygon polygon = new Polygon(shape.xpoints, shape.ypoints , shape.npoints);
    // Drop the last point, which follows the cursor
    if (polygon.npoints > 1)
      polygon.npoints--;
    Rectangle bounds = polygon.getBounds();
    polygon.translate((int) -bounds.getX(), (int) -bounds.getY());
    return polygon;
  }
  
  private void clear()
  {
    shape.reset();
    shape.addPoint(0, 0);
    guiBuilder.getWorkPane().repaint();
  }
}
