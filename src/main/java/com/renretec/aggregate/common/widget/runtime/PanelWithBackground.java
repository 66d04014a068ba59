/*
 * Swing panel that paints an optional image under its children, after the normal background fill,
 * in one of four placements chosen by an int. The setters repaint, so changes show at once.
 */
package com.renretec.aggregate.common.widget.runtime;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * A panel drawing an image behind its children: centred at its own size, stretched over the
 * panel, tiled, or at the top left corner.
 */
public class PanelWithBackground extends JPanel
{
  /**
   * Any value other than the three below, unknown ones included, draws the image centred through
   * the default branch.
   */
  public static final int ALIGNMENT_CENTER = 0;
  public static final int ALIGNMENT_STRETCH = 1;
  public static final int ALIGNMENT_TILE = 2;
  public static final int ALIGNMENT_TOP_LEFT = 3;
  
  private Image image;
  private int imageAlignment;
  
  public PanelWithBackground(Image image, int imageAlignment)
  {
    this.image = image;
    this.imageAlignment = imageAlignment;
  }
  
  public Image getImage()
  {
    return image;
  }
  
  public void setImage(Image image)
  {
    this.image = image;
    repaint();
  }
  
  public int getImageAlignment()
  {
    return imageAlignment;
  }
  
  public void setImageAlignment(int imageAlignment)
  {
    this.imageAlignment = imageAlignment;
    repaint();
  }
  
  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    if (image == null)
    {
      return;
    }
    // Sizes are read with the panel as observer; an image not yet loaded reports -1, returns here
    // and is painted on a later repaint.
    int w = image.getWidth(this);
    int h = image.getHeight(this);
    if (w <= 0 || h <= 0)
    {
      return;
    }
    switch (imageAlignment)
    {
      case ALIGNMENT_STRETCH:
        g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
        break;
      case ALIGNMENT_TILE:
        // Tiles start at the top left, and the last row and column are cut off at the panel's
        // edge.
        for (int y = 0; y < getHeight(); y += h)
        {
          for (int x = 0; x < getWidth(); x += w)
          {
            g.drawImage(image, x, y, this);
          }
        }
        break;
      case ALIGNMENT_TOP_LEFT:
        g.drawImage(image, 0, 0, this);
        break;
      default:
        // Integer centring: an image larger than the panel gets negative offsets and is cropped
        // evenly, so a 300-wide image in a 200-wide panel starts at x = -50.
        g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, this);
        break;
    }
  }
}
