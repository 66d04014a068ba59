/*
 * Holds one node of a widget's resource tree: a mutable ID and a link to its parent, which is null
 * for the root.
 */
package com.renretec.aggregate.common.widget.engine;

/**
 * Entry of a widget's resource tree: a component (or button group) by its ID (the component name)
 * and its parent entry. The root container's ID is "".
 */
public class TemplateResource
{
  private String id;
  private TemplateResource parent;
  
  public TemplateResource(String id, TemplateResource parent)
  {
    this.id = id;
    this.parent = parent;
  }
  
  public String getID()
  {
    return id;
  }
  
  /**
   * This only changes this object. A WidgetDataModel holding it keeps it under the old ID unless
   * changeResourceID is used instead.
   */
  public void setID(String id)
  {
    this.id = id;
  }
  
  public TemplateResource getParent()
  {
    return parent;
  }
  
  public void setParent(TemplateResource parent)
  {
    this.parent = parent;
  }
  
  @Override
  public String toString()
  {
    return id;
  }
}
