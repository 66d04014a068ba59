/*
 * Default editor support for widgets that are not containers. It creates a
 * DesignerModeEditableComponent from the component's context, the builder's work pane and the
 * rendered Swing component.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.editableComponent.DesignerModeEditableComponent;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import javax.swing.JComponent;

public class DefaultEditorComponentRendererSupport<C extends WAbstractComponent, T extends WAbstractContext<WComponentContext, C>, O extends JComponent> extends EditorRendererSupport<C, T, O, DesignerModeEditableComponent> {
    
    public DefaultEditorComponentRendererSupport(AbstractSwingRenderer<C, T, O, SwingRendererSupport> renderer) {
        super(renderer);
    }
    
    /**
     * Creates a new instance on every call and does nothing with an earlier editable component,
     * unlike the container version, which removes the old one's auxiliary listeners.
     */
    @Override
    protected DesignerModeEditableComponent createEditableComponent() {
        return new DesignerModeEditableComponent(getRenderer().getComponentContext(), getGuiBuilder().getWorkPane(), getRenderer().getRender());
    }
}
