/*
 * Paints insertion lines over the grid panel from the stored parameters, offset by the panel's
 * inner area so borders are skipped. A change is reported only when the point or either flag
 * differs. removeSuggest detaches the paint helper and repaints the work pane.
 */
package com.renretec.aggregate.client.guibuilder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

/**
 * Paints where a new column (a vertical line) or row (a horizontal line) would be inserted in a
 * grid, beside the cell under the drag.
 */
public class ColsRowsAdditionSuggestor implements DNDVariantsSuggestor<ColsRowsAdditionParams>
{
  private final GBWorkPane workPane;
  private ColsRowsAdditionParams params;

  public ColsRowsAdditionSuggestor(GBWorkPane workPane)
  {
    this.workPane = workPane;
  }

  @Override
  public boolean decideToSuggest(ColsRowsAdditionParams params)
  {
    ColsRowsAdditionParams old = this.params;
    this.params = params;
    // The cell sizes are not compared, so a change of size at the same point and flags is stored
    // without a repaint.
    return old == null || old.getX() != params.getX() || old.getY() != params.getY() || old.isCols() != params.isCols() || old.isRows() != params.isRows();
  }

  @Override
  public void drawSuggest(Graphics g)
  {
    if (params == null)
    {
      return;
    }
    // The inner area leaves out the panel's border insets, so the parameter offsets are counted
    // from inside the border.
    Rectangle inner = SwingUtilities.calculateInnerArea(params.getComponent(), null);
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setColor(Color.GREEN.darker());
    // A 3-pixel stroke, so the line is visible over the grid's own cell lines.
    g2.setStroke(new BasicStroke(3f));
    int x = inner.x + params.getX();
    int y = inner.y + params.getY();
    if (params.isCols())
    {
      // With both flags set, y is the bottom edge and the line runs one cell up from it: y=150 and
      // cellHeight=60 draw from 90 to 150. It is clamped at 0, so y=40 draws from 0 to 60. With a
      // column only, the line runs down from y.
      int top = inner.y + (params.isRows() ? Math.max(0, params.getY() - params.getCellHeight()) : params.getY());
      g2.drawLine(x, top, x, top + params.getCellHeight());
    }
    if (params.isRows())
    {
      // Same rule across: with both flags set the line ends at x and starts one cell width to its
      // left, clamped at 0; with a row only it runs right from x.
      int left = inner.x + (params.isCols() ? Math.max(0, params.getX() - params.getCellWidth()) : params.getX());
      g2.drawLine(left, y, left + params.getCellWidth(), y);
    }
    g2.dispose();
  }

  @Override
  public ColsRowsAdditionParams getParameters()
  {
    return params;
  }

  @Override
  public void setParameters(ColsRowsAdditionParams params)
  {
    this.params = params;
  }

  @Override
  public void removeSuggest()
  {
    if (params != null)
    {
      params.getComponent().setPaintHelper(null);
      workPane.repaint();
      params = null;
    }
  }
}
