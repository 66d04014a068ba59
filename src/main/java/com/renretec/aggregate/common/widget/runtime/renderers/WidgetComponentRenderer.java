/*
 * Defines the life of one component's renderer: it makes the render, is started, receives each
 * changed property name and is stopped. Implementations pair the component and its context with a
 * render type R.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Shows one widget component: makes its on-screen form (the render) and keeps it in step with the
 * component's properties between start and stop.
 */
public interface WidgetComponentRenderer<C extends WComponent, CC extends WComponentContext, R>
{
  CC getComponentContext();
  
  C getComponent();
  
  /**
   * The render, made on the first call.
   */
  R getRender();
  
  /**
   * Makes a new render on each call; getRender is the caching accessor.
   */
  R createRender();
  
  /**
   * Applies a changed property of the component to the render.
   */
  void componentPropertyChanged(String property);
  
  /**
   * Called before property changes are expected; chart supports start their first build from here.
   */
  void start();
  
  /**
   * Chart and drawing renderers release listeners and canvases here.
   */
  void stop();
}
