/*
 * Stand-in for the JMapViewer map component (org.openstreetmap.gui.jmapviewer, the 1.x API the widget
 * map renderer calls), which no Maven registry serves in that version. Only the members the project
 * calls are here.
 */
package org.openstreetmap.gui.jmapviewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;

/**
 * How a map object is drawn: line colour, fill colour, line and label font.
 */
public class Style
{
  private Color color;
  private Color backColor;
  private Stroke stroke;
  private Font font;
  
  public Style(Color color, Color backColor, Stroke stroke, Font font)
  {
    this.color = color;
    this.backColor = backColor;
    this.stroke = stroke;
    this.font = font;
  }
  
  public Color getColor()
  {
    return color;
  }
  
  public void setColor(Color color)
  {
    this.color = color;
  }
  
  public Color getBackColor()
  {
    return backColor;
  }
  
  public void setBackColor(Color backColor)
  {
    this.backColor = backColor;
  }
  
  public Stroke getStroke()
  {
    // A null stroke gives a new 2-pixel BasicStroke here, while JMapViewer's Style returns the
    // stroke as it was stored, null included.
    return stroke != null ? stroke : new BasicStroke(2);
  }
  
  public Font getFont()
  {
    return font;
  }
  
  public void setFont(Font font)
  {
    this.font = font;
  }
}
