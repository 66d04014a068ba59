/*
 * Renderer support for formatted text fields. It catches pattern and formatterType changes and
 * reapplies the formatter to the existing field, passing every other property to the base support.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Support of formatted text fields: a changed pattern or formatter type sets a new formatter.
 */
public class FormattedTextFieldSwingRendererSupport extends SwingRendererSupport<WComponent, WComponentContext, JTextField>
{
  public FormattedTextFieldSwingRendererSupport(AbstractSwingRenderer<WComponent, WComponentContext, JTextField, ? extends SwingRendererSupport> renderer)
  {
    super(renderer);
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    // The instanceof check skips renders that are plain JTextFields; those fall through to the
    // base handling.
    if (("pattern".equals(property) || "formatterType".equals(property)) && getRenderer().getRender() instanceof JFormattedTextField)
    {
      FormattedTextFieldRenderHelper.applyFormatter(getRenderer().getComponent(), (JFormattedTextField) getRenderer().getRender());
      return;
    }
    super.componentPropertyChanged(property);
  }
}
