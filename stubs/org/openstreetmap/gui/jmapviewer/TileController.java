/*
 * Stand-in for the JMapViewer map component (org.openstreetmap.gui.jmapviewer, the 1.x API the widget
 * map renderer calls), which no Maven registry serves in that version. Only the members the project
 * calls are here.
 */
package org.openstreetmap.gui.jmapviewer;

import org.openstreetmap.gui.jmapviewer.interfaces.TileCache;
import org.openstreetmap.gui.jmapviewer.interfaces.TileSource;

/**
 * The tile source and cache a viewer draws from.
 */
public class TileController
{
  private TileSource tileSource;
  private final TileCache tileCache;
  
  public TileController(TileSource tileSource, TileCache tileCache)
  {
    this.tileSource = tileSource;
    this.tileCache = tileCache;
  }
  
  public TileSource getTileSource()
  {
    return tileSource;
  }
  
  public void setTileSource(TileSource tileSource)
  {
    this.tileSource = tileSource;
  }
  
  public TileCache getTileCache()
  {
    return tileCache;
  }
}
