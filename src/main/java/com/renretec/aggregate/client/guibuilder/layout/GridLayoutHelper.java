/*
 * Implements the layout-helper callbacks for grid containers. Moves are in whole cells, and a
 * child moved onto an occupied cell swaps places with the occupant. Drag hooks, resize, z-order
 * and position differences are no-ops or zero because grid cells fix the geometry. The
 * default-size hook undoes the 100 by 60 size that AbsoluteLayoutHelper assigns.
 */
package com.renretec.aggregate.client.guibuilder.layout;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.editableComponent.AbstractContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerGridEditableComponent;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DragSourceDropEvent;

public class GridLayoutHelper implements LayoutHelper {

  @Override
  public void dragDropEnd(DragSourceDropEvent event)
  {
  }

  @Override
  public void beforeDrag()
  {
  }

  @Override
  public Point calculateDiff(WComponent component, int x, int y, WContainer container) {
    // A grid position has no pixel offset, so the difference is always zero.
    return new Point(0,0);
  }

  @Override
  public void changeContainerDefaultSize(WComponent component) {
    // Only the exact 100 and 60 defaults are reset to 0, which lets the grid size the container;
    // other sizes are kept.
    if  (component.getWidth() == 100)  component.setWidth(0);
    if (component.getHeight() == 60) component.setHeight(0);
  }

  @Override
  public AbstractContainerEditableComponent createContainerEditableComponent(GUIBuilder guiBuilder, WContainerContext<WComponentContext, WContainer> componentContext) {
    return new ContainerGridEditableComponent(guiBuilder, componentContext);
  }

  @Override
  public void resizeComponentInParent(WComponentContext context, Rectangle resizeRectangle) throws ContextException
  {
  }

  @Override
  public void setZOrderForChildComponent(WComponentContext parentContext, WComponent childComponent, WConstraints newConstraints)
  {
  }

  @Override
  public void moveComponent(int x, int y, WComponentContext<WComponentContext, WContainer> parentContext, WComponentContext childContext) throws ContextException
  {
    WContainer parentComponent = (WContainer) parentContext.getComponent();
    WComponent childComponent = (WComponent) childContext.getComponent();
    // Works on a clone so that the child's current constraints stay intact and can be handed to a
    // swapped neighbour.
    WGridConstraints cs = (WGridConstraints) parentComponent.getChildConstraints(childComponent).clone();
    if (x != 0)
    {
      // A step toward a negative column or row returns without any change, and this also skips the
      // other axis.
      if (x < 0 && cs.getGridx() == 0)
      {
        return;
      }
      cs.setGridx(cs.getGridx() + x);
    }

    if (y != 0)
    {
      if (y < 0 && cs.getGridy() == 0)
      {
        return;
      }
      cs.setGridy(cs.getGridy() + y);
    }

    // Looks up whichever child sits in the target cell.
    WComponent childToSwap = parentComponent.getChildWithGridPosition(cs.getGridx(), cs.getGridy());

    if (childToSwap != null && !childToSwap.equals(childComponent))
    {
      // Swap step: the occupant receives the moving child's old constraints. For example, moving
      // (1,0) by x 1 to (2,0) sends the child at (2,0) to (1,0).
      parentComponent.setComponentConstraints(childToSwap, parentComponent.getChildConstraints(childComponent));
    }
    // The new cell is stored as gridx and gridy variables on the child's context.
    childContext.setVariable("gridx", cs.getGridx());
    childContext.setVariable("gridy", cs.getGridy());
  }
}
