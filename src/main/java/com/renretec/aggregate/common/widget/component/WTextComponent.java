/*
 * Base of text-bearing components. It holds the text and its horizontal alignment and fires a
 * property change when either is set. Subclasses add their own settings and pass their identifiers
 * through the constructor.
 */
package com.renretec.aggregate.common.widget.component;

import javax.swing.SwingConstants;

/**
 * Component showing a text: labels, buttons, text fields and areas.
 */
public abstract class WTextComponent extends WAbstractComponent
{
  /**
   * Empty string by default, so a new component reads non-null text until setText(null) is called.
   */
  private String text = "";
  private int horizontalAlignment = SwingConstants.LEADING;
  
  public WTextComponent(String name, String key, Class contextClass, String description, String iconId, String helpId)
  {
    super(name, key, contextClass, description, iconId, helpId);
  }
  
  public String getText()
  {
    return text;
  }
  
  public void setText(String text)
  {
    String old = this.text;
    this.text = text;
    firePropertyChange("text", old, text);
  }
  
  /**
   * One of the SwingConstants LEFT, CENTER, RIGHT, LEADING, TRAILING.
   */
  public int getHorizontalAlignment()
  {
    return horizontalAlignment;
  }
  
  public void setHorizontalAlignment(int horizontalAlignment)
  {
    int old = this.horizontalAlignment;
    this.horizontalAlignment = horizontalAlignment;
    firePropertyChange("horizontalAlignment", old, horizontalAlignment);
  }
}
