/*
 * Specialises the text field renderer to create a JFormattedTextField and applies the component's
 * pattern once, at creation. Later pattern changes are handled by
 * FormattedTextFieldSwingRendererSupport through the same static helper.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A text field whose input follows the component's pattern; typed text is written back.
 */
public class FormattedTextFieldSwingRenderer extends TextFieldSwingRenderer
{
  public FormattedTextFieldSwingRenderer(WComponentContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  /**
   * This is only exposed through the getter; createField calls the static applyFormatter instead.
   */
  private final FormattedTextFieldRenderHelper renderHelper = new FormattedTextFieldRenderHelper();
  
  public FormattedTextFieldRenderHelper getRenderHelper()
  {
    return renderHelper;
  }
  
  @Override
  protected JTextField createField()
  {
    JFormattedTextField field = new JFormattedTextField();
    FormattedTextFieldRenderHelper.applyFormatter(getComponent(), field);
    return field;
  }
}
