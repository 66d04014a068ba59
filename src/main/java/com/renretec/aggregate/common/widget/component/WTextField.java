/*
 * Holds a single-line text field's editable flag and column count on top of the inherited text and
 * alignment.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WTextFieldContext;

/**
 * Single-line text input.
 */
public class WTextField extends WTextComponent
{
  private boolean editable = true;
  /**
   * Zero by default; any int is stored.
   */
  private int columns;
  
  public WTextField(String name)
  {
    this(name, "textField", WTextFieldContext.class, Res.get().getString("wTextField"), "gb_component_text_field", "ls_widgets_text_field");
  }
  
  /**
   * Both the public constructor and subclass constructors end here, so the default width of 150
   * also applies to subclasses such as WPasswordField.
   */
  protected WTextField(String name, String key, Class contextClass, String description, String iconId, String helpId)
  {
    super(name, key, contextClass, description, iconId, helpId);
    setWidth(150);
  }
  
  public boolean isEditable()
  {
    return editable;
  }
  
  public void setEditable(boolean editable)
  {
    boolean old = this.editable;
    this.editable = editable;
    firePropertyChange("editable", old, editable);
  }
  
  public int getColumns()
  {
    return columns;
  }
  
  public void setColumns(int columns)
  {
    int old = this.columns;
    this.columns = columns;
    firePropertyChange("columns", old, columns);
  }
}
