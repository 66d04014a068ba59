/*
 * Stand-in for the JMapViewer map component (org.openstreetmap.gui.jmapviewer, the 1.x API the widget
 * map renderer calls), which no Maven registry serves in that version. Only the members the project
 * calls are here.
 */
package org.openstreetmap.gui.jmapviewer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.openstreetmap.gui.jmapviewer.interfaces.ICoordinate;
import org.openstreetmap.gui.jmapviewer.interfaces.MapMarker;
import org.openstreetmap.gui.jmapviewer.interfaces.MapPolygon;
import org.openstreetmap.gui.jmapviewer.interfaces.TileCache;
import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;
import org.openstreetmap.gui.jmapviewer.tilesources.OsmTileSource;

/**
 * A slippy map: the tiles of the tile source around the centre at the zoom (loaded in the
 * background; a tile that cannot be loaded stays blank), with the markers and polygons drawn over
 * them. Positions are kept as pixels of the Web Mercator world at the current zoom.
 */
public class JMapViewer extends JPanel
{
  private static final int CONNECT_TIMEOUT = 5000;
  
  private final TileController tileController;
  private final ExecutorService loader;
  private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());
  private final Set<String> failed = Collections.synchronizedSet(new HashSet<String>());
  private final List<MapMarker> markers = Collections.synchronizedList(new ArrayList<MapMarker>());
  private final List<MapPolygon> polygons = Collections.synchronizedList(new ArrayList<MapPolygon>());
  
  private int zoom;
  private double centerX;
  private double centerY;
  
  /**
   * No zoom slider or zoom buttons are added, whereas JMapViewer shows them by default.
   */
  public JMapViewer(TileCache tileCache, int downloadThreads)
  {
    tileController = new TileController(new OsmTileSource.Mapnik(), tileCache);
    loader = Executors.newFixedThreadPool(Math.max(1, downloadThreads), new ThreadFactory()
    {
      @Override
      public Thread newThread(Runnable r)
      {
        Thread t = new Thread(r, "JMapViewer tile loader");
        t.setDaemon(true);
        return t;
      }
    });
    setBackground(Color.WHITE);
    setOpaque(true);
  }
  
  public TileController getTileController()
  {
    return tileController;
  }
  
  public void setTileSource(TileSource tileSource)
  {
    tileController.setTileSource(tileSource);
    setZoom(Math.max(tileSource.getMinZoom(), Math.min(tileSource.getMaxZoom(), zoom)));
    repaint();
  }
  
  public int getZoom()
  {
    return zoom;
  }
  
  /**
   * Zooms keeping the map point under the given screen point in place.
   */
  public void setZoom(int newZoom, Point keep)
  {
    TileSource ts = tileController.getTileSource();
    newZoom = Math.max(ts.getMinZoom(), Math.min(ts.getMaxZoom(), newZoom));
    if (newZoom == zoom)
    {
      return;
    }
    double worldX = centerX + keep.x - getWidth() / 2.0;
    double worldY = centerY + keep.y - getHeight() / 2.0;
    double factor = Math.pow(2, newZoom - zoom);
    centerX = worldX * factor - keep.x + getWidth() / 2.0;
    centerY = worldY * factor - keep.y + getHeight() / 2.0;
    zoom = newZoom;
    repaint();
  }
  
  public void setZoom(int newZoom)
  {
    setZoom(newZoom, new Point(getWidth() / 2, getHeight() / 2));
  }
  
  public void setDisplayPositionByLatLon(double lat, double lon, int newZoom)
  {
    TileSource ts = tileController.getTileSource();
    zoom = Math.max(ts.getMinZoom(), Math.min(ts.getMaxZoom(), newZoom));
    centerX = lonToX(lon, zoom);
    centerY = latToY(lat, zoom);
    repaint();
  }
  
  /**
   * Moves the map by pixels.
   */
  public void moveMap(int dx, int dy)
  {
    centerX += dx;
    centerY += dy;
    repaint();
  }
  
  public void addMapMarker(MapMarker marker)
  {
    markers.add(marker);
    repaint();
  }
  
  public void addMapPolygon(MapPolygon polygon)
  {
    polygons.add(polygon);
    repaint();
  }
  
  /**
   * Screen position of a point, or null when it is outside the viewer.
   */
  public Point getMapPosition(ICoordinate coordinate)
  {
    Point p = toScreen(coordinate.getLat(), coordinate.getLon());
    return p.x >= 0 && p.y >= 0 && p.x < getWidth() && p.y < getHeight() ? p : null;
  }
  
  private Point toScreen(double lat, double lon)
  {
    int x = (int) Math.round(lonToX(lon, zoom) - centerX + getWidth() / 2.0);
    int y = (int) Math.round(latToY(lat, zoom) - centerY + getHeight() / 2.0);
    return new Point(x, y);
  }
  
  private int tileSize()
  {
    return tileController.getTileSource().getTileSize();
  }
  
  private double lonToX(double lon, int z)
  {
    return (lon + 180.0) / 360.0 * (1 << z) * tileSize();
  }
  
  private double latToY(double lat, int z)
  {
    double l = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
    return (1 - Math.log(Math.tan(l) + 1 / Math.cos(l)) / Math.PI) / 2 * (1 << z) * tileSize();
  }
  
  /**
   * The tile image as loaded; subclasses may cut it.
   */
  protected BufferedImage prepareTileImage(BufferedImage image)
  {
    return image;
  }
  
  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    TileSource ts = tileController.getTileSource();
    int size = tileSize();
    int tiles = 1 << zoom;
    double left = centerX - getWidth() / 2.0;
    double top = centerY - getHeight() / 2.0;
    int firstX = (int) Math.floor(left / size);
    int firstY = (int) Math.floor(top / size);
    int lastX = (int) Math.floor((left + getWidth()) / size);
    int lastY = (int) Math.floor((top + getHeight()) / size);
    for (int ty = Math.max(0, firstY); ty <= Math.min(tiles - 1, lastY); ty++)
    {
      for (int tx = firstX; tx <= lastX; tx++)
      {
        int wrapped = ((tx % tiles) + tiles) % tiles;
        BufferedImage image = getTile(ts, wrapped, ty, zoom);
        if (image != null)
        {
          g.drawImage(image, (int) Math.round(tx * size - left), (int) Math.round(ty * size - top), size, size, null);
        }
      }
    }
    synchronized (polygons)
    {
      for (MapPolygon polygon : polygons)
      {
        List<Point> points = new ArrayList<Point>();
        for (ICoordinate c : polygon.getPoints())
        {
          points.add(toScreen(c.getLat(), c.getLon()));
        }
        polygon.paint(g, points);
      }
    }
    synchronized (markers)
    {
      for (MapMarker marker : markers)
      {
        Point p = toScreen(marker.getLat(), marker.getLon());
        int radius = 5;
        if (marker instanceof MapMarkerCircle)
        {
          MapMarkerCircle circle = (MapMarkerCircle) marker;
          if (circle.getMarkerStyle() == MapMarker.STYLE.VARIABLE)
          {
            double metresPerPixel = 156543.03 * Math.cos(Math.toRadians(marker.getLat())) / (1 << zoom) * 256.0 / size;
            radius = (int) Math.max(1, Math.round(circle.getRadius() / metresPerPixel));
          }
          else
          {
            radius = (int) Math.max(1, Math.round(circle.getRadius()));
          }
        }
        marker.paint(g, p, radius);
      }
    }
  }
  
  private BufferedImage getTile(final TileSource ts, final int x, final int y, final int z)
  {
    final String key = ts.getName() + "/" + z + "/" + x + "/" + y;
    BufferedImage image = tileController.getTileCache().getTile(key);
    if (image != null || failed.contains(key) || !pending.add(key))
    {
      return image;
    }
    loader.submit(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          URLConnection connection = new URL(ts.getTileUrl(z, x, y)).openConnection();
          connection.setConnectTimeout(CONNECT_TIMEOUT);
          connection.setReadTimeout(CONNECT_TIMEOUT);
          try (InputStream in = connection.getInputStream())
          {
            BufferedImage loaded = ImageIO.read(in);
            if (loaded == null)
            {
              failed.add(key);
              return;
            }
            tileController.getTileCache().addTile(key, prepareTileImage(loaded));
          }
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              repaint();
            }
          });
        }
        catch (Exception ex)
        {
          failed.add(key);
        }
        finally
        {
          pending.remove(key);
        }
      }
    });
    return null;
  }
}
