/*
 * Immutable parameters for a column or row insertion, read by ColsRowsAdditionSuggestor. When both
 * flags are set, x and y mark the far corner of the cell, since the suggestor draws its lines back
 * from that point by one cell size.
 */
package com.renretec.aggregate.client.guibuilder;

import java.awt.Cursor;

import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerGridEditableComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * A drop at the edge of a grid cell that adds a column and/or a row: the grid, the cell's origin
 * or far edge (x, y in the grid's inner area) and the cell's size.
 */
public class ColsRowsAdditionParams extends DNDVariantsSuggestor.SuggestParameters
{
  /**
   * Asks for a column, shown as a vertical line at x; it can be true together with rows for a
   * corner drop.
   */
  private final boolean cols;
  private final boolean rows;
  /**
   * Offsets in the grid's inner area, without its border insets; the suggestor adds the inner
   * area's origin before drawing.
   */
  private final int x;
  private final int y;
  /**
   * Length of the lines drawn: the vertical line is cellHeight long and the horizontal one
   * cellWidth long.
   */
  private final int cellWidth;
  private final int cellHeight;

  public ColsRowsAdditionParams(ContainerGridEditableComponent grid, WComponentContext child, boolean cols, boolean rows, int x, int y, int cellWidth,
      int cellHeight, Cursor dndCursor, GUIBuilder sourceGuiBuilder)
  {
    super(grid, child, dndCursor, sourceGuiBuilder);
    this.cols = cols;
    this.rows = rows;
    this.x = x;
    this.y = y;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
  }

  public boolean isCols()
  {
    return cols;
  }

  public boolean isRows()
  {
    return rows;
  }

  public int getX()
  {
    return x;
  }

  public int getY()
  {
    return y;
  }

  public int getCellWidth()
  {
    return cellWidth;
  }

  public int getCellHeight()
  {
    return cellHeight;
  }
}
