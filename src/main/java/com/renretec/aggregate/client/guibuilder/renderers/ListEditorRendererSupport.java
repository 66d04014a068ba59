/*
 * Builds the bindings a designer list editor creates when an entity reference is dropped on it. A
 * reference that names a field, unless its entity type is 2, also yields a binding that fills the
 * list's items from that field's "options" property. That extra binding comes first in the
 * returned list, followed by the bindings the parent class returns.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.component.WList;
import com.renretec.aggregate.common.widget.context.WListContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.component.entityselector.EntityNode;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JList;

public class ListEditorRendererSupport extends DefaultEditorComponentRendererSupport<WList, WListContext, JList> {

  public ListEditorRendererSupport(AbstractSwingRenderer<WList, WListContext, JList, SwingRendererSupport> renderer) {
    super(renderer);
  }

  @Override
  public List<ExtendedBinding> getCreatedBindings(Reference ref, EntityNode en) throws SyntaxErrorException {
    List<ExtendedBinding> bindings = new LinkedList<ExtendedBinding>();

    // Only references that name a field qualify, and entity type 2 is excluded, so other
    // references get just the inherited bindings.
    if (ref.getField() != null && ref.getEntityType() != 2) {
      // A fresh reference is parsed from the dropped reference's image and then re-pointed at the
      // "options" property of the same field, so the original reference stays unchanged.
      Reference optionsRef = new Reference(ref.getImage());
      optionsRef.setProperty("options");

      // The binding target is the reference for the component's default property, re-pointed at
      // the "listItems" entity.
      Reference elRef = WBindingUtils.getReferenceForComponentProperty(getRenderer().getComponent(), getRenderer().getComponentContext().getDefaultPropertyName());
      elRef.setEntity("listItems");

      EvaluationOptions eOpts = new EvaluationOptions(3);
      bindings.add(new ExtendedBinding(new Binding(elRef, new Expression(optionsRef)), eOpts));
    }

    // Inherited bindings are appended after the options binding, so they keep their own order.
    bindings.addAll(super.getCreatedBindings(ref, en));
    
    return bindings;
  }

}
