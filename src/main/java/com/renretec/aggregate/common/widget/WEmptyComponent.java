/*
 * Placeholder component for empty grid cells; each instance gets a unique name from a shared
 * counter.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.widget.component.WAbstractComponent;

/**
 * Component standing for an empty grid cell in the editor; it has no properties of its own and is
 * never part of a template.
 */
public class WEmptyComponent extends WAbstractComponent
{
  /**
   * The counter is shared by all instances and is atomic, so even concurrent constructions get
   * distinct numbers: the first name is "emptyCell1", the next "emptyCell2".
   */
  private static final java.util.concurrent.atomic.AtomicInteger COUNTER = new java.util.concurrent.atomic.AtomicInteger();
  
  /**
   * An empty component with a name of its own ("emptyCell" and a number), so that the renderers of
   * several empty cells do not replace one another.
   */
  public WEmptyComponent()
  {
    this("emptyCell" + COUNTER.incrementAndGet());
  }
  
  public WEmptyComponent(String name)
  {
    super(name, "empty", null, "", null, null);
  }
}
