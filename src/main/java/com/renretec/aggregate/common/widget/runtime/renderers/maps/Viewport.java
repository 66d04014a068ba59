/*
 * Holds a map centre and the bounding box of the locations passed to include. All access is
 * synchronized, so callers can widen it while a renderer reads it. The centre is set independently
 * of the bounds, by the constructor or setCenter. The bounds start null and are all set together
 * on the first include.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import com.renretec.aggregate.common.data.Location;

/**
 * The part of the globe a map should show: its centre and the bounds of the points put in it
 * (null until the first point).
 */
public class Viewport
{
  /**
   * Centre, which may be null when the viewport is constructed without one.
   */
  private Double latitude;
  private Double longitude;
  /**
   * All four bounds are null until the first include and are set together, which is why hasBounds
   * checks only one of them.
   */
  private Double minLatitude;
  private Double maxLatitude;
  private Double minLongitude;
  private Double maxLongitude;
  
  public Viewport(Double latitude, Double longitude)
  {
    this.latitude = latitude;
    this.longitude = longitude;
  }
  
  /**
   * Widens the bounds to the location.
   */
  public synchronized void include(Location loc)
  {
    // The first location sets each bound to itself, and later ones only widen it. For example,
    // including (10, 20) and then (5, 30) gives latitudes 5 to 10 and longitudes 20 to 30.
    minLatitude = minLatitude == null ? loc.getLatitude() : Math.min(minLatitude, loc.getLatitude());
    maxLatitude = maxLatitude == null ? loc.getLatitude() : Math.max(maxLatitude, loc.getLatitude());
    minLongitude = minLongitude == null ? loc.getLongitude() : Math.min(minLongitude, loc.getLongitude());
    maxLongitude = maxLongitude == null ? loc.getLongitude() : Math.max(maxLongitude, loc.getLongitude());
  }
  
  public synchronized boolean hasBounds()
  {
    return minLatitude != null;
  }
  
  public synchronized Double getLatitude()
  {
    return latitude;
  }
  
  public synchronized Double getLongitude()
  {
    return longitude;
  }
  
  public synchronized void setCenter(Double latitude, Double longitude)
  {
    this.latitude = latitude;
    this.longitude = longitude;
  }
  
  public synchronized Double getMinLatitude()
  {
    return minLatitude;
  }
  
  public synchronized Double getMaxLatitude()
  {
    return maxLatitude;
  }
  
  public synchronized Double getMinLongitude()
  {
    return minLongitude;
  }
  
  public synchronized Double getMaxLongitude()
  {
    return maxLongitude;
  }
}
