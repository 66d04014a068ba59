/*
 * Shows a single-line text component as a JTextField, hooked to text listening before it is
 * returned; subclasses may supply a different field through createField.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import javax.swing.JTextField;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A text field; typed text is written back to the component.
 */
public class TextFieldSwingRenderer extends AbstractTextFieldSwingRenderer<WComponent, WComponentContext, JTextField>
{
  public TextFieldSwingRenderer(WComponentContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JTextField createRender()
  {
    JTextField field = createField();
    listenToText(field);
    return field;
  }
  
  /**
   * Override point used by createRender; the field it returns is hooked to text listening there,
   * so an override only makes the field.
   */
  protected JTextField createField()
  {
    return new JTextField();
  }
}
