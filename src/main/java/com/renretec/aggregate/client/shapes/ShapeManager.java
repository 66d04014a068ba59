/*
 * Holds a fixed table of figures built once when the class loads, each centred on the origin so
 * callers can move it to a node's position. getShape is a plain lookup and gives null for any
 * other type, and for null.
 */
package com.renretec.aggregate.client.shapes;

import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.HashMap;
import java.util.Map;

/**
 * Figures of graph nodes by node type, each about 20 points wide and centred on the origin;
 * unknown types have none.
 */
public class ShapeManager
{
  private static final Map<String, Shape> SHAPES = new HashMap<String, Shape>();
  
  static
  {
    SHAPES.put("circle", new Ellipse2D.Float(-10, -10, 20, 20));
    SHAPES.put("square", new Rectangle2D.Float(-10, -10, 20, 20));
    SHAPES.put("rectangle", new Rectangle2D.Float(-14, -8, 28, 16));
    SHAPES.put("roundRectangle", new RoundRectangle2D.Float(-14, -8, 28, 16, 8, 8));
    // The vertices are the top (0,-10), the bottom right (10,10) and the bottom left (-10,10).
    SHAPES.put("triangle", new Polygon(new int[] { 0, 10, -10 }, new int[] { -10, 10, 10 }, 3));
    SHAPES.put("diamond", new Polygon(new int[] { 0, 10, 0, -10 }, new int[] { -10, 0, 10, 0 }, 4));
    SHAPES.put("hexagon", new Polygon(new int[] { -5, 5, 10, 5, -5, -10 }, new int[] { -9, -9, 0, 9, 9, 0 }, 6));
    
    // Aliases share the very same Shape object as their base figure, not a copy.
    SHAPES.put("router", SHAPES.get("circle"));
    SHAPES.put("switch", SHAPES.get("rectangle"));
    SHAPES.put("server", SHAPES.get("roundRectangle"));
    SHAPES.put("host", SHAPES.get("square"));
    SHAPES.put("device", SHAPES.get("square"));
    SHAPES.put("group", SHAPES.get("hexagon"));
  }
  
  public static Shape getShape(String type)
  {
    return SHAPES.get(type);
  }
}
