/*
 * Implements the layout-helper callbacks for containers whose children are placed by absolute x, y
 * and z-order constraints. While a drag is in progress, it hides the on-screen representations of
 * the selected nodes and restores their earlier visibility when the drop ends. Moves and resizes
 * are written back as the xCoordinate and yCoordinate variables on the child's context. New
 * children are stacked on top of their siblings by z-order.
 */
package com.renretec.aggregate.client.guibuilder.layout;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel;
import com.renretec.aggregate.client.guibuilder.WorkFormViewer;
import com.renretec.aggregate.client.guibuilder.editableComponent.AbstractContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerAbsoluteEditableComponent;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DragSourceDropEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

public class AbsoluteLayoutHelper implements LayoutHelper {

  /**
   * Maps each hidden renderer to its visibility before the drag, so that dragDropEnd can restore
   * the exact earlier state.
   */
  private final Map<JComponent, Boolean> hiddenRenderers = new HashMap<JComponent, Boolean>();
  private WorkFormViewer workFormViewer;
    
  public AbsoluteLayoutHelper(WorkFormViewer workFormViewer)
  {
    this.workFormViewer = workFormViewer;
  }

  @Override
  public void dragDropEnd(DragSourceDropEvent event)
  {
    for (JComponent renderer : hiddenRenderers.keySet())
    {
      renderer.setVisible(hiddenRenderers.get(renderer));
    }
    // Clearing the map lets the next drag start with no stale entries.
    hiddenRenderers.clear();

  }

  @Override
  public void beforeDrag()
  {
    for (TemplateResourcesTreeModel.TemplateResourceNode nextNode : workFormViewer.getGuiBuilder().getWorkPane().getSelectedNodes())
    {
      JComponent repr = workFormViewer.getGuiBuilder().getViewer().getComponentRepresentation(nextNode.getResource().getID());
      // Skipping renderers already recorded keeps their first saved visibility when beforeDrag
      // runs more than once.
      if (repr != null && !hiddenRenderers.containsKey(repr))
      {
        hiddenRenderers.put(repr, repr.isVisible());
        repr.setVisible(false);
      }
    }
  }

  /**
   * Returns the offset from (x, y) to the component's stored position, or (0, 0) when it has no
   * constraints in that container. For example, stored (50, 40) and point (30, 10) give (20, 30).
   */
  @Override
  public Point calculateDiff(WComponent component, int x, int y, WContainer container) {
    Point diff = new Point(0, 0);
    WAbsoluteConstraints cs = (WAbsoluteConstraints) container.getChildConstraints(component);
    if (cs != null)
    {
      diff.x = cs.getX() - x;
      diff.y = cs.getY() - y;
    }
    return diff;
  }

  @Override
  public void changeContainerDefaultSize(WComponent component) {
    // Gives an unsized container a usable 100 by 60 box. GridLayoutHelper resets exactly these
    // values back to 0.
    if  (component.getWidth() == 0)  component.setWidth(100);
    if (component.getHeight() == 0) component.setHeight(60);
  }

  @Override
  public AbstractContainerEditableComponent createContainerEditableComponent(GUIBuilder guiBuilder, WContainerContext<WComponentContext, WContainer> componentContext) {
    return new ContainerAbsoluteEditableComponent(guiBuilder, componentContext);
  }

  @Override
  public void resizeComponentInParent(WComponentContext context, Rectangle resizeRectangle) throws ContextException
  {
    // Negative coordinates are raised to 0. Only the position is stored here, not the size.
    int startX = Math.max(0, resizeRectangle.x);
    int startY = Math.max(0, resizeRectangle.y);
    context.setVariable("xCoordinate", startX);
    context.setVariable("yCoordinate", startY);
  }

  @Override
  public void setZOrderForChildComponent(WComponentContext parentContext, WComponent childComponent, WConstraints newConstraints)
  {
    if (newConstraints.isAbsolute())
    {
      WContainer container = (WContainer) parentContext.getComponent();
      WAbsoluteConstraints ncs = (WAbsoluteConstraints) newConstraints;
      // Starting at -1 makes the first child in an otherwise empty container get z-order 0.
      int maxZOrder = -1;
      for (WComponent child : container.getChildren())
      {
        // Siblings are matched by name, so the child's own current z-order is not counted.
        if (child.getName().equals(childComponent.getName()))
        {
          continue;
        }
        WAbsoluteConstraints cs = (WAbsoluteConstraints) container.getChildConstraints(child);
        if (cs.getZOrder() > maxZOrder)
        {
          maxZOrder = cs.getZOrder();
        }
      }
      // Places the child one above the highest sibling. For example, sibling z-orders 0 and 3 give
      // 4.
      ncs.setZOrder(maxZOrder + 1);
    }
  }

  @Override
  public void moveComponent(int x, int y, WComponentContext<WComponentContext, WContainer> parentContext, WComponentContext childContext) throws ContextException
  {
    WAbsoluteConstraints cs = (WAbsoluteConstraints) ((WContainer) parentContext.getComponent()).getChildConstraints(childContext.getComponent());
    if (x != 0)
    {
      // Moving left from x 0 returns at once, which also skips any y move in the same call.
      if (x < 0 && cs.getX() == 0)
      {
        return;
      }
      // Adds the step to the stored x, and nothing limits the result. For example, x 3 with a step
      // of -5 stores -2.
      childContext.setVariable("xCoordinate", cs.getX() + x);
    }

    if (y != 0)
    {
      if (y < 0 && cs.getY() == 0)
      {
        return;
      }
      childContext.setVariable("yCoordinate", cs.getY() + y);
    }
  }
}
