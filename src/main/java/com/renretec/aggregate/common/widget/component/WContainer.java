/*
 * Keeps an ordered list of child components, each paired with constraints whose kind must match
 * the container's layout, and reports every change to listeners. add, remove, setLayout and
 * setComponentConstraints are the only writers of the list and of the pairs. The writers that take
 * constraints check them against the current layout through checkConstraints before anything
 * changes, and every writer fires an event afterwards. Lookups go by identity (find) or by name
 * (getChild). The getters hand out copies of the list, so callers cannot reorder children without
 * an event. Subclasses use prepareToAcceptChild and isAcceptedChildComponentKey to shape which
 * children they take.
 */
package com.renretec.aggregate.common.widget.component;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;

/**
 * Component holding other components, each with its constraints. The layout decides the kind of
 * constraints: grid (LAYOUT_GRID, WGridConstraints) or absolute (LAYOUT_ABSOLUTE,
 * WAbsoluteConstraints). Adding a child fires a "children" collection-added event with the child,
 * removing one a "children" collection-removed event with the child and its constraints.
 */
public abstract class WContainer extends WAbstractComponent
{
  public static final String P_CHILDREN = "children";
  public static final String P_LAYOUT = "layout";
  
  public static final int LAYOUT_GRID = 1;
  public static final int LAYOUT_ABSOLUTE = 2;
  
  /**
   * Starts as grid; only LAYOUT_GRID or LAYOUT_ABSOLUTE is ever stored, because setLayout rejects
   * every other value.
   */
  private int layout = LAYOUT_GRID;
  private boolean showGrid;
  private boolean snapToGrid;
  /**
   * Default step of 10; setGridStep keeps it at 1 or more.
   */
  private int gridStep = 10;
  /**
   * Children in order. A component appears at most once, because add turns a repeat into a
   * constraints update.
   */
  private List<ComponentWithConstraints> children = new LinkedList<ComponentWithConstraints>();
  
  public WContainer(String name, String key, Class contextClass, String description, String iconId, String helpId)
  {
    super(name, key, contextClass, description, iconId, helpId);
  }
  
  @Override
  public boolean isContainer()
  {
    return true;
  }
  
  public int getLayout()
  {
    return layout;
  }
  
  /**
   * Changes the layout. Children keep their order; their constraints are replaced by defaults of
   * the new layout (grid: one row per child, absolute: stacked at the origin).
   */
  public void setLayout(int layout)
  {
    // An unknown value throws before any state changes.
    if (layout != LAYOUT_GRID && layout != LAYOUT_ABSOLUTE)
    {
      throw new IllegalArgumentException(Res.get().getString("wUnknownLayout") + layout);
    }
    int old = this.layout;
    // Same layout: the constraints are kept and no event fires.
    if (old == layout)
    {
      return;
    }
    this.layout = layout;
    // The counter i gives each child its own default. Switching three children to grid yields
    // WGridConstraints(0,0), (0,1) and (0,2), one row each; switching to absolute yields
    // WAbsoluteConstraints(0,0,0), (0,0,1) and (0,0,2). Earlier positions are lost.
    int i = 0;
    for (ComponentWithConstraints cwc : children)
    {
      cwc.constraints = layout == LAYOUT_GRID ? new WGridConstraints(0, i) : new WAbsoluteConstraints(0, 0, i);
      i++;
    }
    // Only the layout event fires; the constraint replacements above send no childConstraints
    // events.
    firePropertyChange(P_LAYOUT, old, layout);
  }
  
  /**
   * Whether the editor draws the positioning grid of an absolute container.
   */
  public boolean isShowGrid()
  {
    return showGrid;
  }
  
  public void setShowGrid(boolean showGrid)
  {
    boolean old = this.showGrid;
    this.showGrid = showGrid;
    firePropertyChange("showGrid", old, showGrid);
  }
  
  /**
   * Whether components moved in an absolute container snap to the grid.
   */
  public boolean isSnapToGrid()
  {
    return snapToGrid;
  }
  
  public void setSnapToGrid(boolean snapToGrid)
  {
    boolean old = this.snapToGrid;
    this.snapToGrid = snapToGrid;
    firePropertyChange("snapToGrid", old, snapToGrid);
  }
  
  /**
   * Distance between grid lines, in pixels.
   */
  public int getGridStep()
  {
    return gridStep;
  }
  
  public void setGridStep(int gridStep)
  {
    if (gridStep < 1)
    {
      throw new IllegalArgumentException(Res.get().getString("wWrongGridStep") + gridStep);
    }
    int old = this.gridStep;
    this.gridStep = gridStep;
    firePropertyChange("gridStep", old, gridStep);
  }
  
  /**
   * Adds a child at the end. The constraints must suit the layout.
   */
  public void add(WComponent component, WConstraints constraints)
  {
    // Passing the current size as the index puts the child last.
    add(component, constraints, children.size());
  }
  
  public void add(WComponent component, WConstraints constraints, int index)
  {
    // Identity lookup, so a component already held is never inserted twice.
    if (getChildConstraints(component) != null)
    {
      // Adding a child again gives it the new constraints (the editor moves children so).
      setComponentConstraints(component, constraints);
      return;
    }
    // Checked before insertion, so wrong constraints leave the list untouched. An index outside
    // 0..size makes LinkedList.add throw, also before the event.
    checkConstraints(constraints);
    children.add(index, new ComponentWithConstraints(component, constraints));
    fireCollectionElementAdded(P_CHILDREN, component);
  }
  
  /**
   * Removes a child; returns false when it is not a child of this container.
   */
  public boolean remove(WComponent component)
  {
    // Found by identity, so an equal but distinct component is not removed.
    ComponentWithConstraints cwc = find(component);
    if (cwc == null)
    {
      return false;
    }
    children.remove(cwc);
    // The event carries the pair, so listeners still get the constraints the child had.
    fireCollectionElementRemoved(P_CHILDREN, cwc);
    return true;
  }
  
  /**
   * Hook called before a new child is added; containers that rearrange for a child override it.
   */
  public void prepareToAcceptChild(WComponent component)
  {
  }
  
  /**
   * Whether components of the type may be put into this container.
   */
  public boolean isAcceptedChildComponentKey(String key)
  {
    // Any key but "root" is accepted here; holders narrow this.
    return !"root".equals(key);
  }
  
  /**
   * The children in order (a copy).
   */
  public List<WComponent> getChildren()
  {
    // The returned list is detached, so changes to it never reach the container.
    List<WComponent> res = new ArrayList<WComponent>(children.size());
    for (ComponentWithConstraints cwc : children)
    {
      res.add(cwc.getComponent());
    }
    return res;
  }
  
  /**
   * The children with their constraints, in order (a copy).
   */
  public List<ComponentWithConstraints> getChildrenWithConstraints()
  {
    // Only the list is new: the pairs are shared, so later constraint changes show through them.
    return new ArrayList<ComponentWithConstraints>(children);
  }
  
  public int getChildCount()
  {
    return children.size();
  }
  
  public WComponent getChildAt(int index)
  {
    // Throws IndexOutOfBoundsException for an index outside 0..count-1.
    return children.get(index).getComponent();
  }
  
  /**
   * Direct child of the name, or null.
   */
  public WComponent getChild(String name)
  {
    for (ComponentWithConstraints cwc : children)
    {
      // The first child in order whose name equals the argument wins; a null name throws from
      // name.equals.
      if (name.equals(cwc.getComponent().getName()))
      {
        return cwc.getComponent();
      }
    }
    return null;
  }
  
  /**
   * Constraints of a child, or null when it is not a child of this container.
   */
  public WConstraints getChildConstraints(WComponent component)
  {
    ComponentWithConstraints cwc = find(component);
    return cwc != null ? cwc.getConstraints() : null;
  }
  
  /**
   * Replaces the constraints of a child and tells the listeners ("childConstraints").
   */
  public void setComponentConstraints(WComponent component, WConstraints constraints)
  {
    // Constraints are checked before the lookup, so wrong constraints throw even for a component
    // that is not a child.
    checkConstraints(constraints);
    ComponentWithConstraints cwc = find(component);
    if (cwc == null)
    {
      throw new IllegalArgumentException(Res.get().getString("wNotAChild") + component.getName());
    }
    WConstraints old = cwc.constraints;
    cwc.constraints = constraints;
    // The event carries the old and new constraints, not the child.
    firePropertyChange("childConstraints", old, constraints);
  }
  
  /**
   * Child whose grid cell starts at the position, or null (grid layout only).
   */
  public WComponent getChildWithGridPosition(int gridx, int gridy)
  {
    for (ComponentWithConstraints cwc : children)
    {
      // Absolute children are skipped, and only gridx and gridy are compared.
      if (cwc.getConstraints() instanceof WGridConstraints)
      {
        WGridConstraints gc = (WGridConstraints) cwc.getConstraints();
        if (gc.getGridx() == gridx && gc.getGridy() == gridy)
        {
          return cwc.getComponent();
        }
      }
    }
    return null;
  }
  
  private void checkConstraints(WConstraints constraints)
  {
    // Null fails, and the kind must match the layout: absolute constraints in a grid container
    // throw, as do grid constraints in an absolute container.
    if (constraints == null || constraints.isAbsolute() != (layout == LAYOUT_ABSOLUTE))
    {
      throw new IllegalArgumentException(Res.get().getString("wWrongConstraints") + constraints);
    }
  }
  
  private ComponentWithConstraints find(WComponent component)
  {
    for (ComponentWithConstraints cwc : children)
    {
      // Reference equality, not equals.
      if (cwc.getComponent() == component)
      {
        return cwc;
      }
    }
    return null;
  }
  
  /**
   * A copy holding copies of the children (deep).
   */
  @Override
  public WContainer clone()
  {
    WContainer clone = (WContainer) super.clone();
    // The list is replaced at once, so the copy and the original never edit one list.
    clone.children = new LinkedList<ComponentWithConstraints>();
    for (ComponentWithConstraints cwc : children)
    {
      // Each child and its constraints are cloned, so nested containers are copied all the way
      // down through their own clone.
      clone.children.add(new ComponentWithConstraints(cwc.getComponent().clone(), cwc.getConstraints().clone()));
    }
    return clone;
  }
  
  /**
   * A child with its constraints.
   */
  public static class ComponentWithConstraints
  {
    private final WComponent component;
    /**
     * Not final: setLayout and setComponentConstraints rewrite it in place.
     */
    private WConstraints constraints;
    
    public ComponentWithConstraints(WComponent component, WConstraints constraints)
    {
      this.component = component;
      this.constraints = constraints;
    }
    
    public WComponent getComponent()
    {
      return component;
    }
    
    public WConstraints getConstraints()
    {
      return constraints;
    }
  }
}
