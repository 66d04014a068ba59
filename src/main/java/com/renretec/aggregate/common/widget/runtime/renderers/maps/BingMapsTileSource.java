/*
 * Builds a static-map request URL for each map tile from the imagery set and the renderer's
 * component, which supplies the key. The tile's centre is turned into latitude and longitude. The
 * image requested is one tile wide and 2 × CROP pixels taller, so a viewer that cuts CROP pixels
 * at the top and bottom, such as CroppingMapViewer, ends up with a tile-sized image.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import java.io.IOException;

import org.openstreetmap.gui.jmapviewer.tilesources.AbstractTileSource;

import com.renretec.aggregate.common.data.Location;
import com.renretec.aggregate.common.util.GisUtils;

/**
 * Tiles cut from the imagery static map service of the given imagery set, one image per tile
 * centred on the tile's middle, CROP pixels taller at top and bottom; the component's key is sent.
 */
public class BingMapsTileSource extends AbstractTileSource
{
  /**
   * Extra pixels requested above and below each tile; with 40 and a 256-pixel tile the requested
   * image is 256 × 336.
   */
  public static int CROP = 40;
  
  private final MapSwingRenderer renderer;
  private final String imagerySet;
  
  public BingMapsTileSource(MapSwingRenderer renderer, String imagerySet)
  {
    this.renderer = renderer;
    this.imagerySet = imagerySet;
    setAttributionText("Bing Maps");
  }
  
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
    return "Bing Maps " + imagerySet;
  }
  
  @Override
  public String getTileUrl(int zoom, int tilex, int tiley) throws IOException
  {
    // Adding 0.5 moves from the tile's top-left corner to its middle, because the service centres
    // the image on the given point.
    double latitude = GisUtils.tileYToLat(tiley + 0.5, zoom, getTileSize());
    double longitude = GisUtils.tileXToLon(tilex + 0.5, zoom, getTileSize());
    // The key is read from the component on every call, so a changed key applies to all tiles
    // requested afterwards.
    return "http://dev.virtualearth.net/REST/v1/Imagery/Map/" + imagerySet + "/" + GoogleMapsTileSource.locationString(new Location(latitude, longitude)) + "/" + zoom + "?mapSize="
        + getTileSize() + "," + (getTileSize() + CROP * 2) + "&key=" + renderer.getComponent().getBingApiKey();
  }
}
