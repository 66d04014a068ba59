/*
 * Lets an outside helper draw over a panel. setPaintHelper installs or clears the helper and
 * repaints, and paint runs the helper after the panel and its children are painted.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A panel that lets a helper paint over it and its children, for drag and drop suggestions.
 */
public class PanelWithPaintHelper extends JPanel
{
  /**
   * Paints over the panel after its children.
   */
  public interface PaintHelper
  {
    void paint(Graphics g);
  }

  private PaintHelper paintHelper;

  public PaintHelper getPaintHelper()
  {
    return paintHelper;
  }

  /**
   * Sets the helper (null for none) and repaints.
   */
  public void setPaintHelper(PaintHelper paintHelper)
  {
    this.paintHelper = paintHelper;
    repaint();
  }

  @Override
  public void paint(Graphics g)
  {
    super.paint(g);
    if (paintHelper != null)
    {
      // The helper draws on a copy, so changes it makes to colour, clip or transform don't reach
      // later painting; finally disposes of the copy even if the helper throws.
      Graphics copy = g.create();
      try
      {
        paintHelper.paint(copy);
      }
      finally
      {
        copy.dispose();
      }
    }
  }
}
