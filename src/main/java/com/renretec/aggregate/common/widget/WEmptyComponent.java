package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.widget.component.WAbstractComponent;

/**
 * Component standing for an empty grid cell in the editor; it has no properties of its own and is
 * never part of a template.
 */
public class WEmptyComponent extends WAbstractComponent
{
  public WEmptyComponent(String name)
  {
    super(name, "empty", null, "", null, null);
  }
}
