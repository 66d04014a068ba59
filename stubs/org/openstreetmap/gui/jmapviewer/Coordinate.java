/*
 * Stand-in for the JMapViewer map component (org.openstreetmap.gui.jmapviewer, the 1.x API the widget
 * map renderer calls), which no Maven registry serves in that version. Only the members the project
 * calls are here.
 */
package org.openstreetmap.gui.jmapviewer;

import org.openstreetmap.gui.jmapviewer.interfaces.ICoordinate;

public class Coordinate implements ICoordinate
{
  private double lat;
  private double lon;
  
  public Coordinate(double lat, double lon)
  {
    this.lat = lat;
    this.lon = lon;
  }
  
  @Override
  public double getLat()
  {
    return lat;
  }
  
  @Override
  public void setLat(double lat)
  {
    this.lat = lat;
  }
  
  @Override
  public double getLon()
  {
    return lon;
  }
  
  @Override
  public void setLon(double lon)
  {
    this.lon = lon;
  }
  
  @Override
  public String toString()
  {
    return "Coordinate[" + lat + ", " + lon + "]";
  }
}
