/*
 * Stand-in for the JMapViewer map component (org.openstreetmap.gui.jmapviewer, the 1.x API the widget
 * map renderer calls), which no Maven registry serves in that version. Only the members the project
 * calls are here.
 */
package org.openstreetmap.gui.jmapviewer.interfaces;

import java.io.IOException;

/**
 * A server of map tiles: their zoom range, size, address, and the projection between tile numbers
 * and degrees.
 */
public interface TileSource
{
  enum TileUpdate
  {
    IfNoneMatch, ETag, IfModifiedSince, LastModified, None
  }
  
  int getMaxZoom();
  
  int getMinZoom();
  
  String getName();
  
  String getTileUrl(int zoom, int tilex, int tiley) throws IOException;
  
  String getTileType();
  
  int getTileSize();
  
  TileUpdate getTileUpdate();
  
  double latToTileY(double lat, int zoom);
  
  double lonToTileX(double lon, int zoom);
  
  double tileYToLat(int y, int zoom);
  
  double tileXToLon(int x, int zoom);
}
