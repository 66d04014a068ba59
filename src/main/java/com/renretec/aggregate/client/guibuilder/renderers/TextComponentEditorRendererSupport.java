package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.widget.component.WTextComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WTextComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import java.lang.reflect.Method;

import javax.swing.JComponent;

/**
 * Editor support for text components. It pushes the model's text into the render and re-sizes the
 * component when text-related properties change.
 */
public class TextComponentEditorRendererSupport<C extends WTextComponent, T extends WTextComponentContext<WComponentContext, C>, O extends JComponent> extends DefaultEditorComponentRendererSupport<C, T, O> {

  public static final String SET_TEXT_METHOD = "setText";

  public TextComponentEditorRendererSupport(AbstractSwingRenderer<C, T, O, SwingRendererSupport> renderer) {
    super(renderer);
  }

  @Override
  public void initView() {
    if (getEditableComponent() == null) {
      recreateEditableComponent();
    }
    getEditableComponent().setOpaque(true);

    initText();

    super.initView();
  }

  /**
   * The text is set by reflection because the render is typed only as JComponent. A render without
   * a public setText(String) is skipped without logging.
   */
  protected void initText() {
    Method setter = null;

    try {
      setter = getRenderer().getRender().getClass().getMethod(SET_TEXT_METHOD, String.class);
    } catch (SecurityException ex) {
      Log.WIDGETS.warn("Failed to init text property for renderer of element: " + getRenderer().getComponentContext().getName(), ex);
    } catch (NoSuchMethodException ex) {
      return;
    }

    if (setter == null) {
      return;
    }

    String text = getRenderer().getComponentContext().getComponent().getText();

    try {
      setter.invoke(getRenderer().getRender(), text);
    } catch (Exception ex) {
      Log.WIDGETS.warn("Failed to init text property for renderer of element: " + getRenderer().getComponentContext().getName(), ex);
    }
  }

  @Override
  public void componentPropertyChanged(String prop) {
    // These properties change the rendered text size, so width, height and the parent's width are
    // recomputed.
    if (prop.equals("name") || prop.equals("text") || "margin".equals(prop)) {
      resetWidth();
      resetHeight();
      refreshParentWidth();
    }

    super.componentPropertyChanged(prop);
  }
}
