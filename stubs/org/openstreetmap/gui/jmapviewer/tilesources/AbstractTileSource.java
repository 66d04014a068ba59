/*
 * Stand-in for the JMapViewer map component (org.openstreetmap.gui.jmapviewer, the 1.x API the widget
 * map renderer calls), which no Maven registry serves in that version. Only the members the project
 * calls are here.
 */
package org.openstreetmap.gui.jmapviewer.tilesources;

import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;

/**
 * Base of the tile sources: the attribution and the Web Mercator projection of 256-pixel tiles.
 */
public abstract class AbstractTileSource implements TileSource
{
  private String attributionText;
  private String attributionLinkURL;
  
  public void setAttributionText(String attributionText)
  {
    this.attributionText = attributionText;
  }
  
  public String getAttributionText()
  {
    return attributionText;
  }
  
  public void setAttributionLinkURL(String attributionLinkURL)
  {
    this.attributionLinkURL = attributionLinkURL;
  }
  
  public String getAttributionLinkURL()
  {
    return attributionLinkURL;
  }
  
  @Override
  public int getTileSize()
  {
    return 256;
  }
  
  @Override
  public String getTileType()
  {
    return "png";
  }
  
  @Override
  public TileUpdate getTileUpdate()
  {
    return TileUpdate.IfNoneMatch;
  }
  
  @Override
  public double latToTileY(double lat, int zoom)
  {
    double l = Math.toRadians(lat);
    return (1 - Math.log(Math.tan(l) + 1 / Math.cos(l)) / Math.PI) / 2 * (1 << zoom);
  }
  
  @Override
  public double lonToTileX(double lon, int zoom)
  {
    return (lon + 180.0) / 360.0 * (1 << zoom);
  }
  
  @Override
  public double tileYToLat(int y, int zoom)
  {
    double n = Math.PI - 2 * Math.PI * y / (1 << zoom);
    return Math.toDegrees(Math.atan(Math.sinh(n)));
  }
  
  @Override
  public double tileXToLon(int x, int zoom)
  {
    return x * 360.0 / (1 << zoom) - 180.0;
  }
}
