/*
 * Stand-in for the JMapViewer map component (org.openstreetmap.gui.jmapviewer, the 1.x API the widget
 * map renderer calls), which no Maven registry serves in that version. Only the members the project
 * calls are here.
 */
package org.openstreetmap.gui.jmapviewer.interfaces;

/**
 * A point on the globe, in degrees.
 */
public interface ICoordinate
{
  double getLat();
  
  void setLat(double lat);
  
  double getLon();
  
  void setLon(double lon);
}
