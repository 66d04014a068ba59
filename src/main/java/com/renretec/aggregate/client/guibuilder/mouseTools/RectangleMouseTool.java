/*
 * Reuses the ellipse tool's drag, release and clear flow, but with a rounded-rectangle preview and
 * a rectangle component built from the same width and height.
 */
package com.renretec.aggregate.client.guibuilder.mouseTools;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.drawing.WRectangle;

import java.awt.Polygon;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;

public class RectangleMouseTool extends EllipseMouseTool
{
  public RectangleMouseTool(GUIBuilder guiBuilder)
  {
    super(guiBuilder);
  }
  
  @Override
  protected RectangularShape createShape()
  {
    // The inherited drag handler only calls setFrameFromDiagonal, which works on any
    // RectangularShape. With no arc sizes set, the corners stay square.
    return new RoundRectangle2D.Float();
  }
  
  @Override
  public WComponent createComponent(String name)
  {
    Polygon translatedPolygon = new Polygon();
    translatedPolygon.addPoint(0, 0);
    // As in the ellipse tool, only the size is passed; addComponent supplies the position.
    translatedPolygon.addPoint((int) shape.getWidth(), (int) shape.getHeight());
    
    WRectangle rectangle = new WRectangle(name);
    rectangle.buildFromPolygon(translatedPolygon);
    
    return rectangle;
  }
}
