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
import java.awt.RenderingHints;

import org.openstreetmap.gui.jmapviewer.interfaces.MapMarker;

/**
 * A circle at a point, filled with its back colour and outlined in its style's colour, with its
 * name written beside it.
 */
public class MapMarkerCircle implements MapMarker
{
  private final Layer layer;
  private String name;
  private final Coordinate coordinate;
  private final double radius;
  private final STYLE markerStyle;
  private final Style style;
  
  public MapMarkerCircle(Layer layer, String name, Coordinate coordinate, double radius, STYLE markerStyle, Style style)
  {
    this.layer = layer;
    this.name = name;
    this.coordinate = coordinate;
    this.radius = radius;
    this.markerStyle = markerStyle;
    this.style = style != null ? style : getDefaultStyle();
  }
  
  public static Style getDefaultStyle()
  {
    return new Style(Color.BLACK, new Color(200, 200, 200, 200), new BasicStroke(1), new Font("Dialog", Font.PLAIN, 10));
  }
  
  public Coordinate getCoordinate()
  {
    return coordinate;
  }
  
  @Override
  public double getLat()
  {
    return coordinate.getLat();
  }
  
  @Override
  public void setLat(double lat)
  {
    coordinate.setLat(lat);
  }
  
  @Override
  public double getLon()
  {
    return coordinate.getLon();
  }
  
  @Override
  public void setLon(double lon)
  {
    coordinate.setLon(lon);
  }
  
  public double getRadius()
  {
    return radius;
  }
  
  public STYLE getMarkerStyle()
  {
    return markerStyle;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public void setBackColor(Color color)
  {
    style.setBackColor(color);
  }
  
  public Layer getLayer()
  {
    return layer;
  }
  
  @Override
  public void paint(Graphics g, Point position, int r)
  {
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    if (style.getBackColor() != null)
    {
      g2.setColor(style.getBackColor());
      g2.fillOval(position.x - r, position.y - r, 2 * r, 2 * r);
    }
    g2.setColor(style.getColor() != null ? style.getColor() : Color.BLACK);
    g2.setStroke(style.getStroke());
    g2.drawOval(position.x - r, position.y - r, 2 * r, 2 * r);
    if (name != null)
    {
      if (style.getFont() != null)
      {
        g2.setFont(style.getFont());
      }
      g2.drawString(name, position.x + r + 2, position.y + g2.getFontMetrics().getAscent() / 2);
    }
    g2.dispose();
  }
}
