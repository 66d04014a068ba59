/*
 * Stand-in for the JMapViewer map component (org.openstreetmap.gui.jmapviewer, the 1.x API the widget
 * map renderer calls), which no Maven registry serves in that version. Only the members the project
 * calls are here.
 */
package org.openstreetmap.gui.jmapviewer.tilesources;

import java.io.IOException;

/**
 * Aerial imagery tiles addressed by quadkey.
 */
public class BingAerialTileSource extends AbstractTileSource
{
  @Override
  public int getMaxZoom()
  {
    return 19;
  }
  
  @Override
  public int getMinZoom()
  {
    return 1;
  }
  
  @Override
  public String getName()
  {
    return "Bing Aerial Maps";
  }
  
  @Override
  public String getTileType()
  {
    return "jpeg";
  }
  
  @Override
  public String getTileUrl(int zoom, int tilex, int tiley) throws IOException
  {
    // The address is built directly, with no key and no imagery metadata lookup, whereas
    // JMapViewer's Bing source takes its tile URL template from Bing's imagery metadata service.
    return "http://ecn.t0.tiles.virtualearth.net/tiles/a" + quadKey(zoom, tilex, tiley) + ".jpeg?g=587";
  }
  
  /**
   * The quadkey of a tile: one base-4 digit per zoom level.
   */
  public static String quadKey(int zoom, int tilex, int tiley)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = zoom; i > 0; i--)
    {
      int digit = 0;
      int mask = 1 << (i - 1);
      if ((tilex & mask) != 0)
      {
        digit += 1;
      }
      if ((tiley & mask) != 0)
      {
        digit += 2;
      }
      sb.append(digit);
    }
    return sb.toString();
  }
}
