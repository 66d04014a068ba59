/*
 * Builds the Yandex static-map request URL for a tile. Its middle becomes the "ll" point,
 * longitude first, sent with the zoom, a size one tile wide and 2 × CROP pixels taller for a
 * cropping viewer, and the layer given to the constructor. Zoom runs from 0 to 17, and the layer
 * also labels the source's name.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import java.io.IOException;

import org.openstreetmap.gui.jmapviewer.tilesources.AbstractTileSource;

import com.renretec.aggregate.common.data.Location;
import com.renretec.aggregate.common.util.GisUtils;

/**
 * Tiles cut from the Yandex static map service (layer "map", "sat" or "sat,skl"), one image per
 * tile centred on the tile's middle, CROP pixels taller at top and bottom.
 */
public class YandexMapsTileSource extends AbstractTileSource
{
  /**
   * Extra pixels above and below each tile; each static-map source class keeps its own value.
   */
  public static int CROP = 40;
  
  private final String layer;
  
  public YandexMapsTileSource(String layer)
  {
    this.layer = layer;
    setAttributionText("Yandex Maps");
  }
  
  @Override
  public int getMaxZoom()
  {
    return 17;
  }
  
  @Override
  public int getMinZoom()
  {
    return 0;
  }
  
  @Override
  public String getName()
  {
    return "Yandex Maps " + layer;
  }
  
  @Override
  public String getTileUrl(int zoom, int tilex, int tiley) throws IOException
  {
    // Adding 0.5 targets the tile's centre, which the service places at the centre of the image.
    double latitude = GisUtils.tileYToLat(tiley + 0.5, zoom, getTileSize());
    double longitude = GisUtils.tileXToLon(tilex + 0.5, zoom, getTileSize());
    Location loc = new Location(latitude, longitude);
    // Longitude comes before latitude in the ll parameter.
    String ll = GoogleMapsTileSource.LOCATION_FORMATTER.format(loc.getLongitude()) + "," + GoogleMapsTileSource.LOCATION_FORMATTER.format(loc.getLatitude());
    // With tile size 256, CROP 40 and layer "sat", the query ends in size=256,336&l=sat.
    return "http://static-maps.yandex.ru/1.x/?ll=" + ll + "&z=" + zoom + "&size=" + getTileSize() + "," + (getTileSize() + CROP * 2) + "&l=" + layer;
  }
}
