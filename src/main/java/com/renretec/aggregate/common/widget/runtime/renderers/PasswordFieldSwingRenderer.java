/*
 * The same text field renderer with only the field swapped: createField returns a JPasswordField,
 * which masks typed characters, while all reading and writing of text stays in the superclass.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A password field; typed text is written back to the component.
 */
public class PasswordFieldSwingRenderer extends TextFieldSwingRenderer
{
  public PasswordFieldSwingRenderer(WComponentContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  protected JTextField createField()
  {
    return new JPasswordField();
  }
}
