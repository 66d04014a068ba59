/*
 * Base for the four equal-spacing commands in the GUI builder. makeSpacingEqual picks a shared
 * instance by command key, gives it the work form viewer, and calls makeSpacing, which asks the
 * subclass for new locations and applies them in one change. Positions come from each child's
 * WAbsoluteConstraints in its parent container and sizes from the rendered component, so the nodes
 * must sit in containers that hold absolute constraints. The extract helpers find the extreme node
 * of a list and remove it; subclasses use them to pick anchors and then walk the remaining nodes
 * in order.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;

import java.awt.Dimension;
import java.awt.Point;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections15.map.LinkedMap;

public abstract class EqualSpacingStrategy
{
  /**
   * One instance per command key, kept in insertion order; the same instances are reused on every
   * call.
   */
  static Map<String, EqualSpacingStrategy> mapStrategies = new LinkedMap<>();

  static { 
    mapStrategies.put("hSpacingEqualsBetweenCenters", new EqualCentersHorizontalSpacing());
    mapStrategies.put("vSpacingEqualsBetweenCenters", new EqualCentersVerticalSpacing());
    mapStrategies.put("hSpacingEqualsBetweenBounds", new EqualBoundsHorizontalSpacing());
    mapStrategies.put("vSpacingEqualsBetweenBounds", new EqualBoundsVerticalSpacing());
  }
 
  public static void makeSpacingEqual(WorkFormViewer wfv, String key, LinkedList<TemplateResourceNode> listNodes)
  {
    // The viewer must be set before makeSpacing, because the size and position helpers read it.
    // Since the instances are shared, each call replaces the viewer left by the previous one.
    EqualSpacingStrategy equalSpacingStrategy = mapStrategies.get(key);
    equalSpacingStrategy.setWorkFormViewer(wfv);
    equalSpacingStrategy.makeSpacing(listNodes);
  }
  
  /**
   * Subclasses may consume listNodes, since the extract helpers remove nodes from it.
   */
  public abstract List<PositionParams> createLocations(LinkedList<TemplateResourceNode> listNodes);

  /**
   * Property name quoted in the step text of the change.
   */
  protected abstract String getKey();
 
  public void makeSpacing(LinkedList<TemplateResourceNode> listNodes)
  {
    // All locations are computed before any is applied, so moving one node cannot skew the
    // measurements of the others.
    List<PositionParams> listLocations = createLocations(listNodes);
    setPosition(listLocations);
  }
  
  private WorkFormViewer workFormViewer;

  private void setWorkFormViewer(WorkFormViewer wfv)
  {
    workFormViewer = wfv;
  }
    
  /**
   * Pairs a node with the location to assign to it.
   */
  class PositionParams
  {

    public PositionParams(TemplateResourceNode node, Point location)
    {
      setNode(node);
      setLocation(location);
    }

    private TemplateResourceNode node;
    private Point location;

    public TemplateResourceNode getNode()
    {
      return node;
    }

    public void setNode(TemplateResourceNode node)
    {
      this.node = node;
    }

    public Point getLocation()
    {
      return location;
    }

    public void setLocation(Point location)
    {
      this.location = location;
    }
  }
  
  public Dimension getSize(TemplateResourceNode node)
  {
    // Size of the rendered component, looked up by the node's resource ID in the builder's widget.
    // The renderer must be an AbstractEditorRenderer.
    WComponent component = WidgetUtils.getComponentByName(workFormViewer.getGuiBuilder().getWidget(), node.getResource().getID());
    return ((AbstractEditorRenderer) workFormViewer.getComponentRenderer(component)).getRender().getSize();
  }

  protected Point getPosition(TemplateResourceNode node)
  {
    // Returns x and y from the parent's constraints in a new Point, so callers may change it
    // freely. The parent's constraints for the child must be WAbsoluteConstraints, or the cast
    // fails.
    WContainer container = (WContainer) workFormViewer.getComponentContextByName(node.getResource().getParent().getID()).getComponent();

    WComponent component = WidgetUtils.getComponentByName(workFormViewer.getGuiBuilder().getWidget(), node.getResource().getID());

    WAbsoluteConstraints cs = (WAbsoluteConstraints) container.getChildConstraints(component);
    return new Point(cs.getX(), cs.getY());
  }

  private void setPosition(final List<PositionParams> listParams)
  {

    workFormViewer.getGuiBuilder().getTemplateChangesManager().doSingleChange(
        new Change()
        {

          @Override
          public String invoke()
          {
            for (PositionParams params : listParams)
            {
              WContainer container = (WContainer) workFormViewer.getComponentContextByName(params.getNode().getResource().getParent().getID()).getComponent();
              WComponent component = WidgetUtils.getComponentByName(workFormViewer.getGuiBuilder().getWidget(), params.getNode().getResource().getID());
              // The constraints are changed in place, only in x and y, and then passed back
              // through add together with the component.
              WAbsoluteConstraints cs = (WAbsoluteConstraints) container.getChildConstraints(component);
              cs.setX((int) params.getLocation().getX());
              cs.setY((int) params.getLocation().getY());
              container.add(component, cs);
            }
            // The step text fills the gbChangeProperty pattern with this strategy's key and the
            // printed selection of the resource tree, not with listParams.
            return MessageFormat.format(Pres.get().getString("gbChangeProperty"), getKey(), StringUtils.print(workFormViewer.getGuiBuilder().getResourcesFrame().getResTree().getSelectedResourceNodes()));
  
          }
        });

    

  }

  protected TemplateResourceNode extractBottomComponent(LinkedList<TemplateResourceNode> listNodes, boolean bCenterAlign)
  {
    // Tracks the node with the greatest bottom edge, or the greatest centre when bCenterAlign is
    // set; because of >=, the last of tied nodes wins. The chosen node is removed from the list,
    // and an empty list yields null.
    TemplateResourceNode top = null;
    double y = 0;
    for (TemplateResourceNode node : listNodes)
    {
      if (bCenterAlign) {
          double y_center = getPosition(node).getY() + (double)getSize(node).getHeight() / 2;
          if (y_center >= y)
          {
            top = node;
            y = y_center;
          }
      } else {
        double y2 = getPosition(node).getY() + (double) getSize(node).getHeight();
        if (y2 >= y)
        {
          top = node;
          y = y2;
        }
      }
    }
    if (top != null)
    {
      listNodes.remove(top);
    }
    return top;

  }
  
  protected TemplateResourceNode extractTopComponent(LinkedList<TemplateResourceNode> listNodes, boolean bCenterAlign)
  {
    // The search for the smallest top edge or centre starts at 65536, and because of the strict <,
    // the first of tied nodes wins. Example: tops of 40, 10 and 10 pick the second node.
    TemplateResourceNode top = null;
    double y = 65536;
    for (TemplateResourceNode node : listNodes)
    {
      if (bCenterAlign) {
          double y_center = getPosition(node).getY() + (double)getSize(node).getHeight() / 2;
          if (y_center < y)
          {
            top = node;
            y = y_center;
          }
      } else {
        double y2 = getPosition(node).getY();
        if (y2 < y)
        {
          top = node;
          y = y2;
        }
      }
    }
    if (top != null)
    {
      listNodes.remove(top);
    }
    return top;
  }

  protected TemplateResourceNode extractRightComponent(LinkedList<TemplateResourceNode> listNodes, boolean bCenterAlign)
  {
    // Mirror of extractBottomComponent along x, using right edges or centres.
    TemplateResourceNode right = null;
    double x = 0;
    for (TemplateResourceNode node : listNodes)
    {
      if (bCenterAlign) {
        double x_center = getPosition(node).getX() + (double)getSize(node).getWidth() / 2;
        if (x_center >= x)
        {
          right = node;
          x = x_center;
        }
        
      } else {
        double x2 = getPosition(node).getX() + (double) getSize(node).getWidth();
        if (x2 >= x)
        {
          right = node;
          x = x2;
        }
      }
    }
    if (right != null)
    {
      listNodes.remove(right);
    }
    return right;
  }
  
  protected TemplateResourceNode extractLeftComponent(LinkedList<TemplateResourceNode> listNodes, boolean bCenterAlign)
  {
    // Mirror of extractTopComponent along x, using left edges or centres and the same starting
    // value of 65536.
    TemplateResourceNode left = null;
    double x = 65536;
    for (TemplateResourceNode node : listNodes)
    {
      if (bCenterAlign) {
        double x_center = getPosition(node).getX() + (double)getSize(node).getWidth() / 2;
        if (x_center < x)
        {
          left = node;
          x = x_center;
        }
        
      } else {
        double x2 = getPosition(node).getX();
        if (x2 < x)
        {
          left = node;
          x = x2;
        }
      }
    }
    if (left != null)
    {
      listNodes.remove(left);
    }
    return left;
  }
}
