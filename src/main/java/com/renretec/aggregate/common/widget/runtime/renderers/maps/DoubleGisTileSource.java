/*
 * Builds the 2GIS static-map request URL for a tile. The tile's middle is turned into coordinates
 * and sent as the centre, together with the zoom and a size one tile wide and 2 × CROP pixels
 * taller, so a cropping viewer can cut off the surplus. Zoom runs from 1 to 18.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import java.io.IOException;

import org.openstreetmap.gui.jmapviewer.tilesources.AbstractTileSource;

import com.renretec.aggregate.common.data.Location;
import com.renretec.aggregate.common.util.GisUtils;

/**
 * Tiles cut from the 2GIS static map service, one image per tile centred on the tile's middle,
 * CROP pixels taller at top and bottom.
 */
public class DoubleGisTileSource extends AbstractTileSource
{
  public static int CROP = 40;
  
  public DoubleGisTileSource()
  {
    setAttributionText("2GIS");
  }
  
  @Override
  public int getMaxZoom()
  {
    return 18;
  }
  
  @Override
  public int getMinZoom()
  {
    return 1;
  }
  
  @Override
  public String getName()
  {
    return "2GIS";
  }
  
  @Override
  public String getTileUrl(int zoom, int tilex, int tiley) throws IOException
  {
    // Adding 0.5 targets the centre of the tile rather than its top-left corner.
    double latitude = GisUtils.tileYToLat(tiley + 0.5, zoom, getTileSize());
    double longitude = GisUtils.tileXToLon(tilex + 0.5, zoom, getTileSize());
    Location loc = new Location(latitude, longitude);
    // The centre parameter takes longitude before latitude, the reverse of the order in Location's
    // constructor.
    String center = GoogleMapsTileSource.LOCATION_FORMATTER.format(loc.getLongitude()) + "," + GoogleMapsTileSource.LOCATION_FORMATTER.format(loc.getLatitude());
    // With a 256-pixel tile and CROP 40 the size parameter reads 256,336.
    return "http://static.maps.2gis.com/1.0?center=" + center + "&zoom=" + zoom + "&size=" + getTileSize() + "," + (getTileSize() + CROP * 2);
  }
}
