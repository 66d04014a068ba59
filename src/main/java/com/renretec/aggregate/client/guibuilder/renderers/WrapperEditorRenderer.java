/*
 * Adapts a DefaultSwingComponentRenderer to the editor renderer type. It takes its engine, context
 * and renderer support from that delegate and forwards render creation, render lookup and property
 * changes to it, so the delegate keeps owning the Swing component.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.editableComponent.EditableComponent;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;

import javax.swing.JComponent;

public class WrapperEditorRenderer<C extends WAbstractComponent, T extends WAbstractContext<WComponentContext, C>,
        U extends EditableComponent, O extends JComponent> extends AbstractEditorRenderer<C, T, U, O> {

  /**
   * All rendering work goes through this renderer, fixed at construction.
   */
  private final DefaultSwingComponentRenderer<C, T, O, EditorRendererSupport> delegateRenderer;

  public WrapperEditorRenderer(DefaultSwingComponentRenderer<C, T, O, EditorRendererSupport> renderer) {
    // The delegate's engine must be a GUIBuilder, or this cast throws a ClassCastException.
    super((GUIBuilder) renderer.getEngine(), renderer.getComponentContext());
    this.delegateRenderer = renderer;
    // Shares the delegate's renderer support object instead of creating a separate one.
    setRendererSupport(delegateRenderer.getRendererSupport());
  }

  @Override
  public O createRender() {
    return delegateRenderer.createRender();
  }

  @Override
  public void componentPropertyChanged(String prop) {
    // Only the delegate handles the change; the superclass's componentPropertyChanged is not
    // called.
    delegateRenderer.componentPropertyChanged(prop);
  }

  @Override
  public O getRender() {
    // Returns the delegate's render, so both renderers report the same Swing component.
    return delegateRenderer.getRender();
  }


}
