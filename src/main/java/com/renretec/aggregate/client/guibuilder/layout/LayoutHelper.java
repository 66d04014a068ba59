/*
 * Defines the per-layout callbacks that the GUI builder uses to edit a container's children. Each
 * implementation handles one layout kind: drag start and end, default container size, the editable
 * container to create, resizing a child, z-ordering a new child, and moving a child by a step.
 * ResizeHandler calls resizeComponentInParent after the component context has been resized.
 */
package com.renretec.aggregate.client.guibuilder.layout;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.editableComponent.AbstractContainerEditableComponent;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DragSourceDropEvent;

public interface LayoutHelper {
 
  public void dragDropEnd(DragSourceDropEvent event);

  public void beforeDrag();

  /**
   * Returns the offset between (x, y) and the component's stored position in the container.
   */
  public Point calculateDiff(WComponent component, int x, int y, WContainer container);

  public void changeContainerDefaultSize(WComponent component);

  public AbstractContainerEditableComponent createContainerEditableComponent(GUIBuilder guiBuilder, WContainerContext<WComponentContext, WContainer> componentContext);

  /**
   * The rectangle is already in the parent's coordinate space when ResizeHandler passes it.
   */
  public void resizeComponentInParent(WComponentContext context, Rectangle resizeRectangle) throws ContextException;

  public void setZOrderForChildComponent(WComponentContext parentContext, WComponent childComponent, WConstraints newConstraints);

  /**
   * x and y are steps, in pixels for absolute layout and in cells for grid layout.
   */
  public void moveComponent(int x, int y, WComponentContext<WComponentContext, WContainer> parentContext, WComponentContext childContext) throws ContextException;
}
