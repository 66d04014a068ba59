/*
 * Stand-in for the JMapViewer map component (org.openstreetmap.gui.jmapviewer, the 1.x API the widget
 * map renderer calls), which no Maven registry serves in that version. Only the members the project
 * calls are here.
 */
package org.openstreetmap.gui.jmapviewer.tilesources;

import java.io.IOException;

/**
 * Tile servers of the OpenStreetMap project, addressed as base/zoom/x/y.png.
 */
public class OsmTileSource
{
  /**
   * A source of tiles named base/zoom/x/y.png.
   */
  public static class UrlTileSource extends AbstractTileSource
  {
    private final String name;
    private final String baseUrl;
    private final int maxZoom;
    
    public UrlTileSource(String name, String baseUrl, int maxZoom)
    {
      this.name = name;
      this.baseUrl = baseUrl;
      this.maxZoom = maxZoom;
    }
    
    @Override
    public int getMaxZoom()
    {
      return maxZoom;
    }
    
    @Override
    public int getMinZoom()
    {
      return 0;
    }
    
    @Override
    public String getName()
    {
      return name;
    }
    
    @Override
    public String getTileUrl(int zoom, int tilex, int tiley) throws IOException
    {
      return baseUrl + "/" + zoom + "/" + tilex + "/" + tiley + "." + getTileType();
    }
  }
  
  /**
   * The standard OpenStreetMap rendering.
   */
  public static class Mapnik extends UrlTileSource
  {
    public Mapnik()
    {
      super("Mapnik", "https://tile.openstreetmap.org", 19);
      setAttributionText("OpenStreetMap contributors");
      setAttributionLinkURL("https://www.openstreetmap.org/copyright");
    }
  }
}
