/*
 * Design-time renderer support for the data table editor widget. It adds a binding from the
 * editor's enabled property to the referenced entity's writable property ahead of the default
 * created bindings. Before the default handling, it passes each property change to
 * DataTableEditorHelper.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.aggregate.common.widget.context.WDataTableEditorContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.DataTableEditorHelper;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.entityselector.EntityNode;

import java.util.LinkedList;
import java.util.List;

public class DataTableEditorEditorRendererSupport extends DefaultEditorComponentRendererSupport<WDataTableEditor, WDataTableEditorContext, DataTableEditor> {
    public DataTableEditorEditorRendererSupport(AbstractSwingRenderer<WDataTableEditor, WDataTableEditorContext, DataTableEditor, SwingRendererSupport> renderer) {
        super(renderer);
    }
    
    // Besides the default bindings, binds the editor's "enabled" property
    // to the "writable" property of the referenced entity.
    @Override
    public List<ExtendedBinding> getCreatedBindings(Reference ref, EntityNode en) throws SyntaxErrorException {
        // The added binding comes first in the returned list, followed by the superclass bindings.
        List<ExtendedBinding> ownBs = new LinkedList<ExtendedBinding>();
        // Only a reference that names an entity, has no field, and has an entity type other than 2
        // gets the extra binding. Otherwise, the result holds exactly the superclass bindings.
        if (ref.getEntity() != null && ref.getField() == null && ref.getEntityType() != 2) {
            // A fresh Reference is parsed from the image, so setting its property to writable does
            // not modify the caller's ref.
            Reference refa = new Reference(ref.getImage());
            refa.setProperty("writable");
            // The target starts from the reference for the component's default property. That
            // reference is copied, and its entity is replaced with enabled.
            Reference elementRef = WBindingUtils.getReferenceForComponentProperty(getRenderer().getComponent(),
                    getRenderer().getComponentContext().getDefaultPropertyName()
            );
            Reference elRef = new Reference(elementRef.getImage());
            elRef.setEntity("enabled");
            EvaluationOptions eOpts = new EvaluationOptions(1);
            ownBs.add(new ExtendedBinding(new Binding(elRef, new Expression(refa)), eOpts));
        }
        ownBs.addAll(super.getCreatedBindings(ref, en));
        return ownBs;
    }
    
    @Override
    public void componentPropertyChanged(String prop) {
        // The helper is applied to the live render object before the superclass handling.
        DataTableEditorHelper.dataTableEditorPropertyChanged(getRenderer().getComponentContext(), prop, getRenderer().getRender());
        super.componentPropertyChanged(prop);
    }
}
