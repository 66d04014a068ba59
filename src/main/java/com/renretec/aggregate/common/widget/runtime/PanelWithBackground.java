package com.renretec.aggregate.common.widget.runtime;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A panel painting a background image under its children: centred when the alignment is
 * SwingConstants.CENTER, stretched over the panel otherwise.
 */
public class PanelWithBackground extends JPanel
{
  private Image image;
  private int imageAlignment;

  public PanelWithBackground(Image image, int imageAlignment)
  {
    this.image = image;
    this.imageAlignment = imageAlignment;
  }

  public void setImage(Image image)
  {
    this.image = image;
    repaint();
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
    int w = image.getWidth(null);
    int h = image.getHeight(null);
    if (w <= 0 || h <= 0)
    {
      return;
    }
    if (imageAlignment == SwingConstants.CENTER)
    {
      g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, null);
    }
    else
    {
      g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
    }
  }
}
