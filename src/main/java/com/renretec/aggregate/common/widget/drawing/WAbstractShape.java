/*
 * Keeps the state that every drawn shape shares: the outline's points as parallel x and y arrays
 * relative to the component's top left corner, plus line colour, line width, fill colour and the
 * filled flag. Each setter fires a property change under its own name. Subclasses turn the points,
 * or the component's size, into a java.awt.Shape in getShape. buildFromPolygon takes a drawn
 * polygon, normalizes its points and sizes the component to fit them.
 */
package com.renretec.aggregate.common.widget.drawing;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;

import com.renretec.aggregate.common.widget.component.WAbstractComponent;

/**
 * Base of the drawn shapes: a figure defined by points relative to the component's top left
 * corner, drawn with a line of a colour and width and optionally filled.
 */
public abstract class WAbstractShape extends WAbstractComponent
{
  /**
   * These start empty rather than null, so getPolygon and the point getters work before any points
   * are set.
   */
  private int[] xPoints = new int[0];
  private int[] yPoints = new int[0];
  private Color lineColor = Color.BLACK;
  private float lineWidth = 1;
  private Color fillColor = Color.WHITE;
  private boolean filled;
  
  public WAbstractShape(String name, String key, String description, String iconId, String helpId)
  {
    super(name, key, WShapeContext.class, description, iconId, helpId);
  }
  
  /**
   * Takes the points of a polygon drawn in the editor: they are moved so that their bounds start at
   * 0, 0, and the component gets the size of the bounds plus the line width.
   */
  public void buildFromPolygon(Polygon polygon)
  {
    Rectangle bounds = polygon.getBounds();
    int[] xs = new int[polygon.npoints];
    int[] ys = new int[polygon.npoints];
    for (int i = 0; i < polygon.npoints; i++)
    {
      // For example, points (10, 20) and (50, 35) have bounds at 10, 20 and become (0, 0) and (40,
      // 15).
      xs[i] = polygon.xpoints[i] - bounds.x;
      ys[i] = polygon.ypoints[i] - bounds.y;
    }
    setXPoints(xs);
    setYPoints(ys);
    // The line width is rounded up. With bounds of 40 by 15 and a line width of 2.5, the margin is
    // 3 and the component becomes 43 by 18. A flat polygon still counts as 1 high.
    int margin = (int) Math.ceil(lineWidth);
    setWidth(Math.max(bounds.width, 1) + margin);
    setHeight(Math.max(bounds.height, 1) + margin);
  }
  
  /**
   * The figure in component coordinates.
   */
  public abstract Shape getShape();
  
  protected Polygon getPolygon()
  {
    // If the two arrays differ in length, only as many points as both arrays hold are used.
    return new Polygon(xPoints, yPoints, Math.min(xPoints.length, yPoints.length));
  }
  
  public int[] getXPoints()
  {
    return xPoints.clone();
  }
  
  public void setXPoints(int[] xPoints)
  {
    int[] old = this.xPoints;
    // A copy is stored, so the caller can change its array later without moving the shape.
    this.xPoints = xPoints.clone();
    firePropertyChange("XPoints", old, xPoints);
  }
  
  public int[] getYPoints()
  {
    return yPoints.clone();
  }
  
  public void setYPoints(int[] yPoints)
  {
    int[] old = this.yPoints;
    this.yPoints = yPoints.clone();
    firePropertyChange("YPoints", old, yPoints);
  }
  
  public Color getLineColor()
  {
    return lineColor;
  }
  
  public void setLineColor(Color lineColor)
  {
    Color old = this.lineColor;
    this.lineColor = lineColor;
    firePropertyChange("lineColor", old, lineColor);
  }
  
  public float getLineWidth()
  {
    return lineWidth;
  }
  
  public void setLineWidth(float lineWidth)
  {
    float old = this.lineWidth;
    this.lineWidth = lineWidth;
    firePropertyChange("lineWidth", old, lineWidth);
  }
  
  public Color getFillColor()
  {
    return fillColor;
  }
  
  public void setFillColor(Color fillColor)
  {
    Color old = this.fillColor;
    this.fillColor = fillColor;
    firePropertyChange("fillColor", old, fillColor);
  }
  
  public boolean isFilled()
  {
    return filled;
  }
  
  public void setFilled(boolean filled)
  {
    boolean old = this.filled;
    this.filled = filled;
    firePropertyChange("filled", old, filled);
  }
  
  @Override
  public WAbstractShape clone()
  {
    WAbstractShape clone = (WAbstractShape) super.clone();
    // The arrays are copied, so a clone's points never share storage with the original's.
    clone.xPoints = xPoints.clone();
    clone.yPoints = yPoints.clone();
    return clone;
  }
}
