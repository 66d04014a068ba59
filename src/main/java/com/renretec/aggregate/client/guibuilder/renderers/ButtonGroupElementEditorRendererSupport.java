/*
 * Supports GUI Builder editing of a button group. Its designer-mode editable component has no
 * inset or resize handlers, draws no selection rectangles and finds no handler anywhere, so it
 * offers no handle-based editing. When a field reference is dropped on it, a binding that feeds
 * the source's options into the group is placed before the bindings the superclass produces.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.editableComponent.DesignerModeEditableComponent;
import com.renretec.aggregate.client.guibuilder.editableComponent.EditableComponent;
import com.renretec.aggregate.client.guibuilder.editableComponent.EditableComponentHandler;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.context.WButtonGroupContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.component.entityselector.EntityNode;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

public class ButtonGroupElementEditorRendererSupport extends
        EditorRendererSupport<WButtonGroup, WButtonGroupContext, JComponent, EditableComponent>
{
    public ButtonGroupElementEditorRendererSupport(AbstractSwingRenderer<WButtonGroup, WButtonGroupContext, JComponent, SwingRendererSupport> renderer)
    {
        super(renderer);
    }
    
    @Override
    protected EditableComponent createEditableComponent()
    {
        return new DesignerModeEditableComponent(getRenderer().getComponentContext(), getGuiBuilder().getWorkPane(), getRenderer().getRender())
        {
            // An empty set means no inset handler types; a new set is returned on each call.
            @Override
            public Set<Integer> getInsetsHandlerTypes()
            {
                return new HashSet<>();
            }
           
            @Override
            public Set<Integer> getResizeHandlerTypes()
            {
                return new HashSet<>();
            }
           
            @Override
            public void drawSelectionRects(Component parent, Graphics g, Set<Integer> insetHandlerTypes, Set<Integer> resizeHandlerTypes)
            {
                // nothing to do
            }
           
            @Override
            public EditableComponentHandler getHandlerByType(EditableComponentHandler handler)
            {
                // Both handler lookups return null, so no handler is ever found by type or under a
                // point.
                return null;
            }
           
            @Override
            public EditableComponentHandler getHandlerUnderPoint(Component comp, Point point)
            {
                return null;
            }
           
            @Override
            public void refreshHandlers()
            {
                // nothing to do
            }
        };
    }
    
    @Override
    public List<ExtendedBinding> getCreatedBindings(Reference ref, EntityNode en) throws SyntaxErrorException
    {
        List<ExtendedBinding> ownBindings = new LinkedList<>();

        if (ref.getField() != null && ref.getEntityType() != 2)
        {
            // A new Reference is built from the image, so setting its property leaves the caller's
            // reference unchanged.
            Reference sourceRef = new Reference(ref.getImage());
            sourceRef.setProperty("options");

            Reference elementRef = WBindingUtils.getReferenceForComponentProperty(getRenderer().getComponent(),
                    ((WButtonGroupContext) getRenderer().getComponentContext()).getDefaultPropertyName());
            elementRef.setEntity("options");
            
            EvaluationOptions eOpts = new EvaluationOptions(3);

            ownBindings.add(new ExtendedBinding(new Binding(elementRef, new Expression(sourceRef)), eOpts));
        }

        ownBindings.addAll(super.getCreatedBindings(ref, en));

        return ownBindings;
    }
}
