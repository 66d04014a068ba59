/*
 * Lets the vector drawing helper read the drawing component of any renderer that implements it.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WVectorDrawing;

/**
 * A renderer drawing a vector drawing component into a canvas.
 */
public interface VectorDrawingRenderer
{
  WVectorDrawing getComponent();
}
