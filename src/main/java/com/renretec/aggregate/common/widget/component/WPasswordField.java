/*
 * Describes a password text field: a text field whose only extra setting is the echo character,
 * '*' by default, changed with a property change event like its other settings.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WTextFieldContext;

/**
 * Text field that hides what is typed, showing the echo character instead.
 */
public class WPasswordField extends WTextField
{
  private char echoChar = '*';
  
  public WPasswordField(String name)
  {
    // Goes through WTextField's protected constructor, so it shares WTextFieldContext and gets the
    // text field's default width of 150.
    super(name, "passwordField", WTextFieldContext.class, Res.get().getString("wPasswordField"), "gb_component_password_field", "ls_widgets_password_field");
  }
  
  public char getEchoChar()
  {
    return echoChar;
  }
  
  public void setEchoChar(char echoChar)
  {
    char old = this.echoChar;
    this.echoChar = echoChar;
    firePropertyChange("echoChar", old, echoChar);
  }
}
