/*
 * Map viewer that trims every loaded tile image by cropSize pixels at the top and at the bottom
 * before use, to match tile sources that request images 2 × crop pixels taller than a tile.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.maps;

import java.awt.image.BufferedImage;

import org.openstreetmap.gui.jmapviewer.JMapViewer;
import org.openstreetmap.gui.jmapviewer.interfaces.TileCache;

/**
 * Map viewer for tile servers that answer with images taller than a tile (to hide their logos):
 * the crop size is cut off at the top and at the bottom of each loaded image.
 */
public class CroppingMapViewer extends JMapViewer
{
  /**
   * Volatile, so a value set on one thread is seen by the threads that call prepareTileImage.
   */
  private volatile int cropSize;
  
  public CroppingMapViewer(TileCache tileCache, int downloadThreads)
  {
    super(tileCache, downloadThreads);
  }
  
  public int getCropSize()
  {
    return cropSize;
  }
  
  public void setCropSize(int cropSize)
  {
    this.cropSize = cropSize;
  }
  
  @Override
  protected BufferedImage prepareTileImage(BufferedImage image)
  {
    // Read once, so the check and the cut use the same value even if setCropSize runs meanwhile.
    int crop = cropSize;
    // An image no taller than twice the crop is returned whole, since cutting would leave zero or
    // negative height. For example, crop 40 on a 336-high image keeps rows 40 to 295, which is 256
    // high.
    if (crop <= 0 || image.getHeight() <= 2 * crop)
    {
      return image;
    }
    return image.getSubimage(0, crop, image.getWidth(), image.getHeight() - 2 * crop);
  }
}
