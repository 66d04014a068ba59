/*
 * Draws a polyline component through the inherited shape painting; the outline comes entirely from
 * the component's own getShape, and nothing polyline-specific is added.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.drawing.WShapeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * Draws a polyline component.
 */
public class PolylineSwingRenderer extends ShapeSwingRenderer
{
  public PolylineSwingRenderer(WShapeContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
}
