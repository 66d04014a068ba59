/*
 * Builds one static-map image request per tile so the map viewer can show roadmap, satellite,
 * terrain or hybrid imagery. getTileUrl reads the API key from the renderer's component and
 * converts the tile's center to latitude and longitude with GisUtils. It then asks for an image
 * taller than the tile by CROP pixels above and below. The delegate that creates this source gives
 * the viewer the same CROP value as its crop size. The latitude and longitude formatter is shared
 * across threads, so formatting goes through one synchronized method.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import com.renretec.aggregate.common.data.Location;
import com.renretec.aggregate.common.util.GisUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;
import org.openstreetmap.gui.jmapviewer.tilesources.AbstractTileSource;

public class GoogleMapsTileSource extends AbstractTileSource
{
    
    /**
     * Extra pixels requested on each of the top and bottom edges. With 40, each request asks for
     * 256x336.
     */
    public static int CROP = 40;
    /**
     * Writes at most six fraction digits. For example, 12.3456789 becomes 12.345679.
     */
    public static final DecimalFormat LOCATION_FORMATTER = new DecimalFormat("####.######");

    /**
     * Forces '.' as the decimal separator whatever the default locale is, so the comma between
     * latitude and longitude in the center parameter stays unambiguous.
     */
    static
    {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        LOCATION_FORMATTER.setDecimalFormatSymbols(dfs);
    }
    
    private final MapSwingRenderer renderer;
    private final String mapType;
    
    public GoogleMapsTileSource(MapSwingRenderer renderer, String mapType)
    {
        this.renderer = renderer;
        this.mapType = mapType;
        setAttributionText("Google Maps");
        setAttributionLinkURL("http://maps.google.com");
    }
    
    

    @Override
    public int getMaxZoom()
    {
        return 21;
    }

    @Override
    public int getMinZoom()
    {
        return 0;
    }

    public String getTileType()
    {
        return "png";
    }

    public int getTileSize()
    {
        return 256;
    }

    public TileSource.TileUpdate getTileUpdate()
    {
        return TileSource.TileUpdate.IfModifiedSince;
    }

    public String getName()
    {
        return "Google Maps";
    }

    public String getTileUrl(int zoom, int tilex, int tiley) throws IOException
    {
        String baseUrl = "http://maps.google.com/maps/api/staticmap?sensor=false&key=" + renderer.getComponent().getGoogleApiKey();
        // Adding 0.5 to the tile index targets the tile's middle rather than its corner, so the
        // image is centered on the tile.
        Double latitude = GisUtils.tileYToLat(tiley + 0.5, zoom, getTileSize());
        Double longitude = GisUtils.tileXToLon(tilex + 0.5, zoom, getTileSize());
        String centerText = "&center=" + locationString(new Location(latitude, longitude));
        // The height is the tile size plus CROP on both sides: 256 + 2*40 = 336.
        String sizeText = "&size=" + getTileSize() + "x" + (getTileSize() + CROP * 2);
        String mapTypeText = "&maptype=" + mapType;
        String zoomText = "&zoom=" + zoom;
        
        return  baseUrl + centerText + sizeText + mapTypeText + zoomText;
    }

    /**
     * Spherical Mercator in tile units, equal to 2^zoom * (1 - ln(tan + sec)/pi) / 2. For example,
     * latitude 0 gives pf = 0, so zoom 1 returns 1, the boundary between the two rows.
     */
    public double latToTileY(final double lat, final int zoom)
    {
        double l = lat / 180 * Math.PI;
        double pf = Math.log(Math.tan(l) + (1 / Math.cos(l)));
        return Math.pow(2, zoom - 1) * (Math.PI - pf) / Math.PI;
    }

    public double lonToTileX(final double lon, final int zoom)
    {
        // Equals 2^zoom * (lon + 180) / 360 in tile units. For example, longitude 0 at zoom 1
        // gives 0.25 * 180 / 45 = 1.
        return Math.pow(2, zoom - 3) * (lon + 180) / 45.0;
    }
    
    public double tileYToLat(int y, int zoom)
    {
        return GisUtils.tileYToLat(y, zoom, getTileSize());
    }

    public double tileXToLon(int x, int zoom)
    {
       return GisUtils.tileXToLon(x, zoom, getTileSize());
    }

    /**
     * DecimalFormat is not thread-safe, and tile URLs can be built on several threads at once, so
     * access to the shared static formatter is serialized. A null location yields null rather than
     * a string.
     */
    public static synchronized String locationString(Location location)
    {
        if (location == null)
        {
            return null;
        }
        
        return LOCATION_FORMATTER.format(location.getLatitude()) + "," + LOCATION_FORMATTER.format(location.getLongitude());
    }
    
}
