/*
 * Holds a multi-line text component's settings on top of WTextComponent's text and alignment:
 * editable, line wrap, word-boundary wrapping and a row count. Each setting fires a property
 * change when set.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WTextAreaContext;

/**
 * Multi-line text input.
 */
public class WTextArea extends WTextComponent
{
  private boolean editable = true;
  private boolean lineWrap = true;
  /**
   * Zero by default; the field takes any int.
   */
  private int rows;
  private boolean wrapStyleWord = true;
  
  public WTextArea(String name)
  {
    super(name, "textArea", WTextAreaContext.class, Res.get().getString("wTextArea"), "gb_component_text_area", "ls_widgets_text_area");
    // Default size 200 by 100, taller than a text field, which only sets a width.
    setWidth(200);
    setHeight(100);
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
  
  public boolean isLineWrap()
  {
    return lineWrap;
  }
  
  public void setLineWrap(boolean lineWrap)
  {
    boolean old = this.lineWrap;
    this.lineWrap = lineWrap;
    firePropertyChange("lineWrap", old, lineWrap);
  }
  
  public int getRows()
  {
    return rows;
  }
  
  public void setRows(int rows)
  {
    int old = this.rows;
    this.rows = rows;
    firePropertyChange("rows", old, rows);
  }
  
  public boolean isWrapStyleWord()
  {
    return wrapStyleWord;
  }
  
  public void setWrapStyleWord(boolean wrapStyleWord)
  {
    Object old = this.wrapStyleWord;
    this.wrapStyleWord = wrapStyleWord;
    firePropertyChange("wrapStyleWord", old, wrapStyleWord);
  }
}
