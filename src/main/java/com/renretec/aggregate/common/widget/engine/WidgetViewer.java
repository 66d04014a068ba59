/*
 * Declares how code finds the contexts a widget viewer keeps for its components: by component
 * name, as the children of a container's context, or as the parent container's context.
 */
package com.renretec.aggregate.common.widget.engine;

import java.util.List;

import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;

/**
 * Shows a widget's components. It keeps one context per component, named after it, in its own
 * context manager; the root panel's context is the root of that tree.
 */
public interface WidgetViewer
{
  /**
   * Context of the component of the name, or null.
   */
  WComponentContext getComponentContextByName(String name);
  
  /**
   * Contexts of the direct children of a container's context.
   */
  List<WComponentContext> getChildComponentContexts(WComponentContext parent);
  
  /**
   * Context of the container holding the component of the context, or null for the root panel.
   */
  WContainerContext getParentContext(WComponentContext child);
  
  /**
   * Manager holding the per-component contexts that the lookups above return.
   */
  ContextManager getComponentContextManager();
}
