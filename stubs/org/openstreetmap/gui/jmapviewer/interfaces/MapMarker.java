/*
 * Stand-in for the JMapViewer map component (org.openstreetmap.gui.jmapviewer, the 1.x API the widget
 * map renderer calls), which no Maven registry serves in that version. Only the members the project
 * calls are here.
 */
package org.openstreetmap.gui.jmapviewer.interfaces;

import java.awt.Graphics;
import java.awt.Point;

/**
 * A mark drawn at a point of the map.
 */
public interface MapMarker extends ICoordinate
{
  /**
   * FIXED: the radius is in pixels; VARIABLE: in metres, so the mark grows with the zoom.
   */
  enum STYLE
  {
    FIXED, VARIABLE
  }
  
  void paint(Graphics g, Point position, int radius);
}
