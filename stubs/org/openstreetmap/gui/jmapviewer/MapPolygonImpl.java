/*
 * Stand-in for the JMapViewer map component (org.openstreetmap.gui.jmapviewer, the 1.x API the widget
 * map renderer calls), which no Maven registry serves in that version. Only the members the project
 * calls are here.
 */
package org.openstreetmap.gui.jmapviewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import org.openstreetmap.gui.jmapviewer.interfaces.ICoordinate;
import org.openstreetmap.gui.jmapviewer.interfaces.MapPolygon;

/**
 * A polygon through points of the map, outlined in its style's colour.
 */
public class MapPolygonImpl implements MapPolygon
{
  private final Layer layer;
  private final String name;
  private final List<ICoordinate> points;
  private final Style style;
  
  public MapPolygonImpl(Layer layer, String name, List<? extends ICoordinate> points, Style style)
  {
    this.layer = layer;
    this.name = name;
    this.points = new ArrayList<ICoordinate>(points);
    this.style = style != null ? style : getDefaultStyle();
  }
  
  public static Style getDefaultStyle()
  {
    return new Style(Color.BLUE, new Color(100, 100, 100, 50), new BasicStroke(2), new Font("Dialog", Font.PLAIN, 10));
  }
  
  @Override
  public List<ICoordinate> getPoints()
  {
    return points;
  }
  
  public String getName()
  {
    return name;
  }
  
  public Layer getLayer()
  {
    return layer;
  }
  
  /**
   * Only the outline is drawn here, and nothing at all for fewer than two points; the style's back
   * colour and the name are never painted, whereas JMapViewer's MapPolygonImpl also fills the
   * polygon with the back colour and writes the name.
   */
  @Override
  public void paint(Graphics g, List<Point> screen)
  {
    if (screen.size() < 2)
    {
      return;
    }
    Polygon polygon = new Polygon();
    for (Point p : screen)
    {
      polygon.addPoint(p.x, p.y);
    }
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setColor(style.getColor() != null ? style.getColor() : Color.BLUE);
    g2.setStroke(style.getStroke());
    g2.drawPolygon(polygon);
    g2.dispose();
  }
}
