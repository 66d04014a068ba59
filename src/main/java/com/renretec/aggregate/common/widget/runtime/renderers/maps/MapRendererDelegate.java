/*
 * Library-independent part of a map renderer: subclasses draw with a particular map library and
 * supply its zoom range, while this class works out the centre and zoom from the WMap component
 * and keeps a bounded track of locations per device context path. For each device, a caller runs
 * getAndUpdateTrack, which appends the current location and widens the shared Viewport. After all
 * devices, detectCenter and detectZoom read that viewport, so they must run after the tracks are
 * updated. Tracks live in a concurrent map keyed by context path, and each list is locked while it
 * is trimmed.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import java.security.InvalidKeyException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.data.Location;
import com.renretec.aggregate.common.util.GisUtils;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetException;
import com.renretec.aggregate.common.widget.component.WMap;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;

/**
 * The map library behind a map renderer. It keeps what does not depend on the library: where the
 * map is centred (the component's coordinates, its geographic location text "lat,lon", or the
 * middle of the devices shown), its zoom (the component's, or the one that fits the devices), and
 * the tracks of the devices' last positions.
 */
public abstract class MapRendererDelegate
{
  /**
   * Pixel size of one tile, used only in the zoom-fitting arithmetic.
   */
  private static final int TILE_SIZE = 256;
  
  private final MapSwingRenderer renderer;
  /**
   * Entries are kept between calls, so each render extends the track built by earlier ones.
   */
  private final Map<String, List<Location>> tracks = new ConcurrentHashMap<String, List<Location>>();
  /**
   * Null until detectZoom first runs.
   */
  private volatile Integer zoom;
  
  public MapRendererDelegate(MapSwingRenderer renderer)
  {
    this.renderer = renderer;
  }
  
  public MapSwingRenderer getRenderer()
  {
    return renderer;
  }
  
  abstract void render(javax.swing.JPanel render);
  
  abstract void componentPropertyChanged(String property);
  
  abstract void stop();
  
  public abstract int getMaxZoom();
  
  public abstract int getMinZoom();
  
  /**
   * The zoom detected last, or null.
   */
  protected Integer getZoom()
  {
    return zoom;
  }
  
  protected void updateViewport(Viewport viewport, Location loc)
  {
    viewport.include(loc);
  }
  
  /**
   * Sets the viewport's centre from the component's location settings.
   */
  protected void detectCenter(WMap map, Viewport viewport) throws WidgetException
  {
    switch (map.getLocationType())
    {
      case WMap.LOCATION_COORDINATES:
        viewport.setCenter((double) map.getLatitude(), (double) map.getLongitude());
        break;
      case WMap.LOCATION_GEO:
        // The text is expected as "lat,lon"; blank text leaves the centre unchanged.
        String geo = map.getGeoLocation();
        if (geo != null && geo.trim().length() > 0)
        {
          String[] parts = geo.split(",");
          // Text without a comma, which gives a single part, and non-numeric text both land in the
          // catch and are reported as a rendering error that quotes the text.
          try
          {
            viewport.setCenter(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
          }
          catch (Exception ex)
          {
            throw new WidgetException(Res.get().getString("errMapRendering") + ": " + geo, ex);
          }
        }
        break;
      default:
        // Any other location type centres on the middle of the bounds of the included device
        // locations; latitudes 50 and 60, for example, give 55. With no devices the centre stays
        // as the Viewport was made.
        if (viewport.hasBounds())
        {
          viewport.setCenter((viewport.getMinLatitude() + viewport.getMaxLatitude()) / 2, (viewport.getMinLongitude() + viewport.getMaxLongitude()) / 2);
        }
        break;
    }
  }
  
  /**
   * Sets the zoom: the component's when it does not detect it, else the largest that shows every
   * device in the render (the minimum with no devices).
   */
  protected void detectZoom(WMap map, Viewport viewport) throws InvalidKeyException
  {
    if (!map.isDetectZoom())
    {
      // The component's zoom is clamped into the library's range, so 25 becomes getMaxZoom() and 0
      // becomes getMinZoom().
      zoom = Math.max(getMinZoom(), Math.min(getMaxZoom(), map.getZoom()));
      return;
    }
    if (!viewport.hasBounds())
    {
      // With no devices to fit, the widest view is used.
      zoom = getMinZoom();
      return;
    }
    // The render's current size is preferred; before layout, when that size is 0, the component's
    // configured size is used, and the minimum of 1 avoids comparing against zero.
    int width = Math.max(1, renderer.getRender().getWidth() > 0 ? renderer.getRender().getWidth() : map.getWidth());
    int height = Math.max(1, renderer.getRender().getHeight() > 0 ? renderer.getRender().getHeight() : map.getHeight());
    int best = getMinZoom();
    // Tries zooms from the smallest up and keeps the last one at which the pixel span of the
    // bounds stays within 90% of the panel in both directions. The span doubles with each level,
    // so the first failure ends the search.
    for (int z = getMinZoom(); z <= getMaxZoom(); z++)
    {
      // Longitude span in pixels at zoom z, with the world TILE_SIZE × 2^z pixels wide. For
      // example, 36 degrees at zoom 3 gives 36/360 × 256 × 8 = 204.8.
      double dx = (viewport.getMaxLongitude() - viewport.getMinLongitude()) / 360.0 * TILE_SIZE * Math.pow(2, z);
      // The latitude span goes through the Mercator projection, since the pixel distance per
      // degree grows toward the poles.
      double dy = Math.abs(mercatorY(viewport.getMaxLatitude(), z) - mercatorY(viewport.getMinLatitude(), z));
      if (dx > width * 0.9 || dy > height * 0.9)
      {
        break;
      }
      best = z;
    }
    zoom = best;
  }
  
  private static double mercatorY(double lat, int z)
  {
    // Latitude is clamped to ±85.0511 so that tan and 1/cos stay finite near the poles.
    double l = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
    // Mercator pixel y at zoom z, measured from the top edge of the world. Latitude 0 gives half
    // the world height, for example 128 at zoom 0, where tan 0 + 1/cos 0 = 1 and its log is 0.
    return (1 - Math.log(Math.tan(l) + 1 / Math.cos(l)) / Math.PI) / 2 * TILE_SIZE * Math.pow(2, z);
  }
  
  protected List<Location> getTrack(String path)
  {
    return tracks.get(path);
  }
  
  protected void addTrack(String path, List<Location> track)
  {
    tracks.put(path, track);
  }
  
  /**
   * Adds the point to the track, dropping the oldest beyond the component's track length.
   */
  protected void addTrackPoint(List<Location> track, Location point)
  {
    // Locks the list itself, so concurrent additions to one device's track don't interleave with
    // trimming.
    synchronized (track)
    {
      track.add(point);
      // The limit is read on every call, so lowering the track length shortens the track at the
      // next point, and a length of 0 or less still keeps the newest point. For example, with
      // length 3 and points a, b, c, adding d drops a.
      int max = Math.max(1, renderer.getComponent().getTrackLength());
      while (track.size() > max)
      {
        track.remove(0);
      }
    }
  }
  
  /**
   * The device's track, begun with its current location, widening the viewport to it.
   */
  protected List<Location> getAndUpdateTrack(WMap map, Viewport viewport, WidgetEngine engine, Context con) throws Exception
  {
    // Tracks are keyed by the device context's path, so the same device gets the same list on
    // every render.
    List<Location> track = getTrack(con.getPath());
    if (track == null)
    {
      track = new LinkedList<Location>();
      addTrack(con.getPath(), track);
    }
    // A null location leaves the viewport unchanged and the track unchanged, yet the track,
    // possibly empty, is still stored and returned.
    Location loc = GisUtils.getLocation(con, engine.getCallerController());
    if (loc != null)
    {
      addTrackPoint(track, loc);
      updateViewport(viewport, loc);
    }
    return track;
  }
}
