/*
 * Supports GUI Builder editing of a combo box through the default editor support and adds one rule
 * for dropped references. A field reference whose entity type is not 2 also yields a binding that
 * feeds the source's "options" property into the combo box's default property with entity
 * "options", placed ahead of the superclass bindings.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.component.WComboBox;
import com.renretec.aggregate.common.widget.context.WComboBoxContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.component.entityselector.EntityNode;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;

public class ComboBoxEditorRendererSupport extends DefaultEditorComponentRendererSupport<WComboBox, WComboBoxContext, JComboBox>
{
    public ComboBoxEditorRendererSupport(AbstractSwingRenderer<WComboBox, WComboBoxContext, JComboBox, SwingRendererSupport> renderer)
    {
        super(renderer);
    }
    
    @Override
    public List<ExtendedBinding> getCreatedBindings(Reference ref, EntityNode en) throws SyntaxErrorException
    {
        List<ExtendedBinding> ownBindings = new LinkedList<>();

        if (ref.getField() != null && ref.getEntityType() != 2)
        {
            Reference sourceRef = new Reference(ref.getImage());
            sourceRef.setProperty("options");

            Reference elRef = WBindingUtils.getReferenceForComponentProperty(getRenderer().getComponent(), 
                    ((WComboBoxContext) getRenderer().getComponentContext()).getDefaultPropertyName());
            elRef.setEntity("options");
            
            EvaluationOptions eOpts = new EvaluationOptions(3);

            ownBindings.add(new ExtendedBinding(new Binding(elRef, new Expression(sourceRef)), eOpts));
        }

        ownBindings.addAll(super.getCreatedBindings(ref, en));

        return ownBindings;
    }
}
