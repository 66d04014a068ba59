/*
 * Describes a component that embeds another widget. It stores the reference path and the default
 * context as strings, both null until set, and fires a property change on each change. The default
 * size is 300 by 200.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WSubWidgetContext;

/**
 * Another widget shown inside this one: the path of the widget's context (reference) and the default context it runs with.
 */
public class WSubWidget extends WAbstractComponent
{
  /**
   * Null until set; nothing here checks that the path names an existing widget.
   */
  private String reference;
  private String defaultContext;
  
  public WSubWidget(String name)
  {
    super(name, "subwidget", WSubWidgetContext.class, Res.get().getString("wSubWidget"), "gb_component_subwidget", "ls_widgets_subwidget");
    setWidth(300);
    setHeight(200);
  }
  
  public String getReference()
  {
    return reference;
  }
  
  public void setReference(String reference)
  {
    Object old = this.reference;
    this.reference = reference;
    firePropertyChange("reference", old, reference);
  }
  
  public String getDefaultContext()
  {
    return defaultContext;
  }
  
  public void setDefaultContext(String defaultContext)
  {
    Object old = this.defaultContext;
    this.defaultContext = defaultContext;
    firePropertyChange("defaultContext", old, defaultContext);
  }
  }
