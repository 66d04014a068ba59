/*
 * Draws a polygon component through the inherited shape painting; the outline comes entirely from
 * the component's own getShape, and nothing polygon-specific is added.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.drawing.WShapeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * Draws a polygon component.
 */
public class PolygonSwingRenderer extends ShapeSwingRenderer
{
  public PolygonSwingRenderer(WShapeContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
}
