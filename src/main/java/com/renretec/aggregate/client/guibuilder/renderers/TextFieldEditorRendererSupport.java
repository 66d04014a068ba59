/*
 * Extends the text-component editor support for a text field so the designer's Swing field follows
 * the widget's settings. When the view is set up, the field's editable state is copied from the
 * widget. On a property change, a widget keyed "formattedTextField" may have the property consumed
 * by the formatted-field helper. Otherwise the shared text-field handler runs, then the superclass
 * handling.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.widget.component.WTextField;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WTextFieldContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractTextFieldSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.FormattedTextFieldRenderHelper;
import com.renretec.aggregate.common.widget.runtime.renderers.FormattedTextFieldSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

public class TextFieldEditorRendererSupport extends TextComponentEditorRendererSupport<WTextField, WTextFieldContext<WComponentContext,
        WTextField>, JTextField> {

  public TextFieldEditorRendererSupport(
      AbstractSwingRenderer<WTextField, WTextFieldContext<WComponentContext, WTextField>, JTextField,
          SwingRendererSupport> renderer) {
    super(renderer);
  }

  @Override
  public void initView() {
    super.initView();
    // super.initView() runs first, then the widget's editable flag is copied onto the rendered
    // JTextField.
    getRenderer().getRender().setEditable(getRenderer().getComponent().isEditable());
  }

  @Override
  public void componentPropertyChanged(String prop) {
    // Only a widget whose key is "formattedTextField" takes this path, and then the renderer must
    // really be a FormattedTextFieldSwingRenderer. Casting through Object lets the compiler accept
    // a cast between otherwise unrelated generic types.
    if ("formattedTextField".equals(getRenderer().getComponent().getKey())) {
      FormattedTextFieldRenderHelper renderHelper = ((FormattedTextFieldSwingRenderer) (Object) getRenderer()).getRenderHelper();

      // A true result means the helper fully handled the property, so both the text-field and the
      // superclass handling are skipped.
      if (renderHelper.handleProperty((WTextFieldContext)getRenderer().getComponentContext(), (JFormattedTextField)getRenderer().getRender(), prop)) {
        return;
      }
    }

    // The renderer supplies the name of the property that acts as the field's text, so the shared
    // static handler knows which property to treat as text.
    String textProp = ((AbstractTextFieldSwingRenderer)getRenderer()).getTextSimilarPropertyName();

    AbstractTextFieldSwingRenderer.textFieldPropertyChanged((WTextFieldContext)getRenderer().getComponentContext(), prop, getRenderer().getRender(), textProp);
    // This runs after the text-field handling for every property the formatted helper did not
    // consume.
    super.componentPropertyChanged(prop);
  }

}
