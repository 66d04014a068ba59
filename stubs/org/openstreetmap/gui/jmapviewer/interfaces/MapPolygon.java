/*
 * Stand-in for the JMapViewer map component (org.openstreetmap.gui.jmapviewer, the 1.x API the widget
 * map renderer calls), which no Maven registry serves in that version. Only the members the project
 * calls are here.
 */
package org.openstreetmap.gui.jmapviewer.interfaces;

import java.awt.Graphics;
import java.awt.Point;
import java.util.List;

/**
 * A line around points of the map.
 */
public interface MapPolygon
{
  List<? extends ICoordinate> getPoints();
  
  void paint(Graphics g, List<Point> points);
}
