/*
 * Restricts a container to children of one component key and numbers them. prepareToAcceptChild
 * gives a new child the index after the highest existing one. getDependentContainers returns the
 * children sorted by that index.
 */
package com.renretec.aggregate.common.widget.component;

/**
 * Container whose children are dependent containers of one kind (tabs, layers, frames), ordered by
 * their index. A child added gets the next index.
 */
public abstract class WDependentContainersHolder extends WContainer
{
  public WDependentContainersHolder(String name, String key, Class contextClass, String description, String iconId, String helpId)
  {
    super(name, key, contextClass, description, iconId, helpId);
    setWidth(300);
    setHeight(200);
  }
  
  /**
   * Component type of the holder's children.
   */
  public abstract String getDependentContainersKey();
  
  @Override
  public boolean isDependentContainerHolder()
  {
    return true;
  }
  
  @Override
  public boolean isAcceptedChildComponentKey(String key)
  {
    // Only the subclass's key is accepted; the base container's rule is not consulted.
    return getDependentContainersKey().equals(key);
  }
  
  /**
   * Gives a new dependent container the index after the last one.
   */
  @Override
  public void prepareToAcceptChild(WComponent component)
  {
    if (component instanceof WAbstractComponent)
    {
      // Example: children with indexes 0 and 2 give next = 3, and no children give
      // FIRST_INDEX_VALUE, 0. Gaps left by removed children are not refilled.
      int next = WDependentContainer.FIRST_INDEX_VALUE;
      for (WComponent child : getChildren())
      {
        if (child instanceof WAbstractComponent)
        {
          next = Math.max(next, ((WAbstractComponent) child).getIndex() + 1);
        }
      }
      ((WAbstractComponent) component).setIndex(next);
    }
  }
  
  /**
   * The dependent containers ordered by index.
   */
  public java.util.List<WComponent> getDependentContainers()
  {
    java.util.List<WComponent> res = getChildren();
    // Sorts ascending by index on a fresh copy, so the container's own order is untouched.
    // List.sort is stable, so equal indexes keep child order.
    res.sort((a, b) -> Integer.compare(((WAbstractComponent) a).getIndex(), ((WAbstractComponent) b).getIndex()));
    return res;
  }
}
