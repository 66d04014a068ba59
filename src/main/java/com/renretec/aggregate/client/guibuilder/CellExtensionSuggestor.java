/*
 * Remembers the latest drag parameters and, when asked to paint, fills the chosen part of the
 * target panel with a translucent green and outlines it. decideToSuggest stores every parameter
 * set but reports a change only when the edge zone moves. removeSuggest detaches the paint helper
 * and repaints the work pane to erase the highlight.
 */
package com.renretec.aggregate.client.guibuilder;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Paints the part of an occupied grid cell that a dropped component would take when the cell is
 * split into a new panel: its left, right, top or bottom half (or a quarter at a corner).
 */
public class CellExtensionSuggestor implements DNDVariantsSuggestor<SuggestParamsWithCoordinates>
{
  private final GBWorkPane workPane;
  private SuggestParamsWithCoordinates params;

  public CellExtensionSuggestor(GBWorkPane workPane)
  {
    this.workPane = workPane;
  }

  @Override
  public boolean decideToSuggest(SuggestParamsWithCoordinates params)
  {
    SuggestParamsWithCoordinates old = this.params;
    this.params = params;
    // Only the zone is compared, not the component or child, so moving to another cell in the same
    // zone reports no change even though the new parameters are kept.
    return old == null || old.getXPos() != params.getXPos() || old.getYPos() != params.getYPos();
  }

  @Override
  public void drawSuggest(Graphics g)
  {
    if (params == null)
    {
      return;
    }
    int w = params.getComponent().getWidth();
    int h = params.getComponent().getHeight();
    Rectangle r = new Rectangle(0, 0, w, h);
    // Each axis is chosen on its own: 1 takes the first half, 2 takes the second, and any other
    // value keeps the full extent. For example, w=101 with xPos 2 gives x=50 and width 51, and
    // adding yPos 1 gives the top-right quarter.
    if (params.getXPos() == 1)
    {
      r.width = w / 2;
    }
    else if (params.getXPos() == 2)
    {
      r.x = w / 2;
      r.width = w - w / 2;
    }
    if (params.getYPos() == 1)
    {
      r.height = h / 2;
    }
    else if (params.getYPos() == 2)
    {
      r.y = h / 2;
      r.height = h - h / 2;
    }
    // Draws on a copy so the composite and colour changes never leak into the caller's Graphics.
    Graphics2D g2 = (Graphics2D) g.create();
    // The fill is 30% opaque so the cell stays visible underneath, and the composite is switched
    // back to fully opaque for the outline.
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .3f));
    g2.setColor(Color.GREEN);
    g2.fillRect(r.x, r.y, r.width, r.height);
    g2.setComposite(AlphaComposite.SrcOver);
    g2.setColor(Color.GREEN.darker());
    // Width and height are reduced by one so the outline's right and bottom edges stay inside the
    // filled area.
    g2.drawRect(r.x, r.y, r.width - 1, r.height - 1);
    g2.dispose();
  }

  @Override
  public SuggestParamsWithCoordinates getParameters()
  {
    return params;
  }

  @Override
  public void setParameters(SuggestParamsWithCoordinates params)
  {
    this.params = params;
  }

  @Override
  public void removeSuggest()
  {
    if (params != null)
    {
      // Detaches the paint helper, then repaints the whole work pane to erase the highlight.
      // Parameters are cleared last, so a second call does nothing.
      params.getComponent().setPaintHelper(null);
      workPane.repaint();
      params = null;
    }
  }
}
