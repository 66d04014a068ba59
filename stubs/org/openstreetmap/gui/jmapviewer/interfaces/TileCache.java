/*
 * Stand-in for the JMapViewer map component (org.openstreetmap.gui.jmapviewer, the 1.x API the widget
 * map renderer calls), which no Maven registry serves in that version. Only the members the project
 * calls are here.
 */
package org.openstreetmap.gui.jmapviewer.interfaces;

import java.awt.image.BufferedImage;

/**
 * Keeps loaded tile images by a key (source, zoom and position).
 */
public interface TileCache
{
  BufferedImage getTile(String key);
  
  void addTile(String key, BufferedImage image);
}
