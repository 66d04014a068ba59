/*
 * Draws a rectangle component through the inherited shape painting; the outline comes entirely
 * from the component's own getShape, and nothing rectangle-specific is added.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.drawing.WShapeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * Draws a rectangle component.
 */
public class RectangleSwingRenderer extends ShapeSwingRenderer
{
  public RectangleSwingRenderer(WShapeContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
}
