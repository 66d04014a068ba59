/*
 * Stand-in for the JMapViewer map component (org.openstreetmap.gui.jmapviewer, the 1.x API the widget
 * map renderer calls), which no Maven registry serves in that version. Only the members the project
 * calls are here.
 */
package org.openstreetmap.gui.jmapviewer;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

import org.openstreetmap.gui.jmapviewer.interfaces.TileCache;

/**
 * Tile images kept in memory, the least recently used dropped beyond 200.
 */
public class MemoryTileCache implements TileCache
{
  private static final int MAX_TILES = 200;
  
  private final Map<String, BufferedImage> tiles = new LinkedHashMap<String, BufferedImage>(16, 0.75f, true)
  {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest)
    {
      return size() > MAX_TILES;
    }
  };
  
  @Override
  public synchronized BufferedImage getTile(String key)
  {
    return tiles.get(key);
  }
  
  @Override
  public synchronized void addTile(String key, BufferedImage image)
  {
    tiles.put(key, image);
  }
}
