/*
 * Base for the builder's drawing tools. A subclass supplies the preview shape and a factory that
 * turns it into a widget component, and input arrives through the MouseAdapter overrides. A sample
 * component, built once at construction, provides the tool's icon, description and key. getAction
 * wraps the tool as a Swing action whose firing swaps the builder's current tool. When a drawing
 * is finished, addComponent places the new component in the selected absolute-layout container, at
 * the shape's top-left corner converted from overlay to container coordinates.
 */
package com.renretec.aggregate.client.guibuilder.mouseTools;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.GUIEngineUtilities;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

public abstract class MouseTool<S extends Shape> extends MouseAdapter
{
  protected final GUIBuilder guiBuilder;
  protected S shape;
  private final WComponent sampleComponent;
  
  /**
   * Pixel tolerance used by PolygonMouseTool: a press adds no point while the last two points lie
   * within 2 pixels of each other on both axes.
   */
  public static final int SENSITIVITY = 2;
  
  protected MouseTool(GUIBuilder guiBuilder)
  {
    this.guiBuilder = guiBuilder;
    // The shape must exist before the sample is built, because subclass createComponent reads it.
    // Both are overridable calls made from this constructor, so subclass field initializers have
    // not run yet during them.
    this.shape = createShape();
    this.sampleComponent = createComponent("");
  }
  
  /**
   * The unchecked cast only holds when S accepts a Rectangle, as for the raw SelectionTool. Other
   * subclasses override this method.
   */
  @SuppressWarnings("unchecked")
  protected S createShape()
  {
    return (S) new Rectangle();
  }
  
  public abstract WComponent createComponent(String name);
  
  public String getIcon()
  {
    return sampleComponent.getIconId();
  }
  
  public String getDescription()
  {
    return sampleComponent.getDescription();
  }
  
  public void activate()
  {
    guiBuilder.enableMouseToolOverlayPanel();
  }
  
  public void deactivate()
  {
    guiBuilder.disableMouseToolOverlayPanel();
  }
  
  public void paintOverlayPanel(Graphics2D g)
  {
    g.draw(shape);
  }
  
  protected void addComponent()
  {
    // Nothing is added when the shape has no size, or when no selected container uses the absolute
    // layout.
    if (shapeIsEmpty())
      return;
    
    WContainer selectedContainer = findSelectedContainerWithAbsoluteLayout();
    if (selectedContainer == null)
      return;
    
    String name = GUIEngineUtilities.getDefaultResourceID(sampleComponent.getKey(), guiBuilder.getDataModel().getResources());
    WComponent component = createComponent(name);
    
    // Only the top-left of the shape bounds is used, converted from the overlay panel to the
    // rendered container. The size travels in the component's own polygon.
    Point location = SwingUtilities.convertPoint(this.guiBuilder.getMouseToolOverlayPanel(), this.shape.getBounds().getLocation(), this.guiBuilder.getComponentRenderer(selectedContainer).getProduction());
    
    WAbsoluteConstraints constraints = new WAbsoluteConstraints(location.x, location.y, 0);
    
    TemplateResourcesTreeModel resourceTreeModel = guiBuilder.getResourcesFrame().getResTree().getTreeModel();
    resourceTreeModel.addNode(component, selectedContainer.getName(), constraints, false, true);
  }
  
  public Action getAction()
  {
    return new MouseToolAction();
  }
  
  public void performAction()
  {
    // The previous tool is deactivated first so that its overlay disable comes before this tool's
    // enable. In the reverse order, the overlay would end up hidden.
    MouseTool prevMouseTool = guiBuilder.getMouseTool();
    if (prevMouseTool != null)
      prevMouseTool.deactivate();
    activate();
    guiBuilder.setMouseTool(this);
  }
  
  /**
   * Returns the first selected container with the absolute layout, in the set's iteration order,
   * or null if none is found.
   */
  protected WContainer findSelectedContainerWithAbsoluteLayout()
  {
    Set<TemplateResourcesTreeModel.TemplateResourceNode> selectedNodes = guiBuilder.getWorkPane().getSelectedNodes();
    if (!selectedNodes.isEmpty())
    {
      for (TemplateResourcesTreeModel.TemplateResourceNode selectedNode : selectedNodes)
      {
        WComponent c = guiBuilder.getComponentRenderer(selectedNode.getResource().getID()).getComponent();
        if (c instanceof WContainer)
        {
          WContainer container = (WContainer) c;
          // 2 is the absolute layout
          if (container.getLayout() == WContainer.LAYOUT_ABSOLUTE)
            return container;
        }
      }
    }
    
    return null;
  }
  
  protected boolean shapeIsEmpty()
  {
    // A shape counts as empty only when both width and height are zero, so a purely horizontal or
    // vertical line still counts as drawn.
    return shape.getBounds().getWidth() == 0 && shape.getBounds().getHeight() == 0;
  }
  
  private class MouseToolAction extends AbstractAction
  {
    public MouseToolAction()
    {
      // These calls run on the outer tool, so overrides such as those in SelectionTool decide the
      // action's label and icon.
      super(getDescription(), ResourceManager.getImageIcon(getIcon()));
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
      performAction();
    }
  }
}
