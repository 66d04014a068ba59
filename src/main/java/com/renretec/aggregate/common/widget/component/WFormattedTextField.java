/*
 * Adds a mask and a commit-on-valid-edit flag to a text field; each fires a property event when
 * set.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WFormattedTextFieldContext;

/**
 * Text field whose input follows a mask (javax.swing.text.MaskFormatter syntax: # digit, U upper
 * case letter, A letter or digit...); an empty mask accepts any text.
 */
public class WFormattedTextField extends WTextField
{
  /**
   * Empty by default, so a new field takes any text.
   */
  private String mask = "";
  private boolean commitOnValidEdit = true;
  
  public WFormattedTextField(String name)
  {
    super(name, "formattedTextField", WFormattedTextFieldContext.class, Res.get().getString("wFormattedTextField"), "gb_component_formatted_text_field", "ls_widgets_formatted_text_field");
  }
  
  public String getMask()
  {
    return mask;
  }
  
  public void setMask(String mask)
  {
    String old = this.mask;
    // The mask is stored as given; this setter checks no syntax, so a malformed mask is not caught
    // here.
    this.mask = mask;
    firePropertyChange("mask", old, mask);
  }
  
  public boolean isCommitOnValidEdit()
  {
    return commitOnValidEdit;
  }
  
  public void setCommitOnValidEdit(boolean commitOnValidEdit)
  {
    // Starts true; any boolean is stored and the change is fired.
    boolean old = this.commitOnValidEdit;
    this.commitOnValidEdit = commitOnValidEdit;
    firePropertyChange("commitOnValidEdit", old, commitOnValidEdit);
  }
}
