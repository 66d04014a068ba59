/*
 * Bundles what a running script gets: the engine, and component contexts looked up through the
 * engine's viewer.
 */
package com.renretec.aggregate.common.widget.engine;

import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * What a running widget script works with: the engine running the widget, and through it the
 * contexts of the widget's components.
 */
public class WidgetScriptExecutionEnvironment
{
  private final WidgetEngine engine;
  
  public WidgetScriptExecutionEnvironment(WidgetEngine engine)
  {
    this.engine = engine;
  }
  
  public WidgetEngine getEngine()
  {
    return engine;
  }
  
  /**
   * Context of the component of the name ("" for the root panel), or null.
   */
  public WComponentContext getComponentContext(String name)
  {
    // The context is asked of the viewer on every call rather than cached.
    return engine.getViewer().getComponentContextByName(name);
  }
}
