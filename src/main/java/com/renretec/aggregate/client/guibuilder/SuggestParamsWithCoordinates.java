/*
 * Carries the target builder besides the source builder of the base parameters, plus a zone or
 * point on each axis. CellExtensionSuggestor treats any value other than 1 or 2 on an axis as the
 * full extent.
 */
package com.renretec.aggregate.client.guibuilder;

import java.awt.Cursor;

import com.renretec.aggregate.client.guibuilder.renderers.PanelWithPaintHelper;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Suggestion parameters with a position: a drop point in an absolute layout, or the edge zone of a
 * grid cell (x: 1 left, 2 right, 0 neither; y: 1 top, 2 bottom, 0 neither).
 */
public class SuggestParamsWithCoordinates extends DNDVariantsSuggestor.SuggestParameters
{
  /**
   * A field of its own, separate from the inherited source builder, so the builder that owns the
   * target and the one the drag started in can differ.
   */
  private final GUIBuilder guiBuilder;
  private final int xPos;
  private final int yPos;

  public SuggestParamsWithCoordinates(GUIBuilder guiBuilder, PanelWithPaintHelper component, WComponentContext child, int xPos, int yPos, Cursor dndCursor,
      GUIBuilder sourceGuiBuilder)
  {
    super(component, child, dndCursor, sourceGuiBuilder);
    this.guiBuilder = guiBuilder;
    this.xPos = xPos;
    this.yPos = yPos;
  }

  public GUIBuilder getGuiBuilder()
  {
    return guiBuilder;
  }

  public int getXPos()
  {
    return xPos;
  }

  public int getYPos()
  {
    return yPos;
  }
}
