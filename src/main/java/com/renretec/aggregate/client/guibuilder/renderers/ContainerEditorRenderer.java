/*
 * Renders a container in the GUI Builder; its Swing render is the container's editable component
 * itself, so the panel shown in the designer and the editing surface are one object.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.editableComponent.AbstractContainerEditableComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;

import javax.swing.JPanel;

public class ContainerEditorRenderer  extends AbstractEditorRenderer<WContainer, WContainerContext<WComponentContext, WContainer> ,
        AbstractContainerEditableComponent, JPanel>
{
    public ContainerEditorRenderer(final GUIBuilder guiBuilder, final WContainerContext<WComponentContext, WContainer> container)
    {
        super(guiBuilder, container);
    }
    
    @Override
    public JPanel createRender()
    {    
        return getEditableComponent();
    }
}
