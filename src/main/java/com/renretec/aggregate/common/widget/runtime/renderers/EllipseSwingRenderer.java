/*
 * Renders an ellipse component entirely through ShapeSwingRenderer. This class adds no drawing of
 * its own, only a distinct renderer type.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.drawing.WShapeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * Draws a ellipse component.
 */
public class EllipseSwingRenderer extends ShapeSwingRenderer
{
  public EllipseSwingRenderer(WShapeContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
}
