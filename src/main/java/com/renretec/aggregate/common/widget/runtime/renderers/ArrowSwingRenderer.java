/*
 * Arrow components are drawn wholly by ShapeSwingRenderer; the class adds only a constructor
 * taking a WShapeContext.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.drawing.WShapeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * Draws a arrow component.
 */
public class ArrowSwingRenderer extends ShapeSwingRenderer
{
  public ArrowSwingRenderer(WShapeContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
}
