/*
 * Editor support for simple gauges that turns a reference into the bindings to create for it. When
 * the reference names a field and its entity type is 1, one binding is produced that targets the
 * gauge's default property at row 0 with an expression wrapping the reference. Any other reference
 * produces an empty list.
 */
package com.renretec.aggregate.client.guibuilder.renderers.gauges;

import com.renretec.aggregate.client.guibuilder.renderers.DefaultEditorComponentRendererSupport;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.gauge.WSimpleGauge;
import com.renretec.aggregate.common.widget.gauge.WSimpleGaugeContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.component.entityselector.EntityNode;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

public class SimpleGaugeEditorRendererSupport extends DefaultEditorComponentRendererSupport<WSimpleGauge, WSimpleGaugeContext, JPanel>
{
    public SimpleGaugeEditorRendererSupport(final AbstractSwingRenderer<WSimpleGauge, WSimpleGaugeContext, JPanel, SwingRendererSupport> renderer)
    {
        super(renderer);
    }
    
    @Override
    public List<ExtendedBinding> getCreatedBindings(final Reference ref, final EntityNode en) throws SyntaxErrorException
    {
        // A fresh list is returned in every case, empty when the conditions below fail, never
        // null.
        List<ExtendedBinding> bindings = new LinkedList<>();
        
        if (ref.getField() != null)
        {
            // entity type 1 is a variable reference
            if (ref.getEntityType() == 1)
            {
                final EvaluationOptions eo = new EvaluationOptions(3);
                // The target reference points at the gauge's default property; row 0 fixes the
                // binding to the first row of that property.
                Reference elementRef = WBindingUtils.getReferenceForComponentProperty(getRenderer().getComponent(), getRenderer().getComponentContext().getDefaultPropertyName());
                elementRef.setRow(0);
                
                // The binding's expression is built directly from the source reference and
                // evaluated under the options created above.
                bindings.add(new ExtendedBinding(new Binding(elementRef, new Expression(ref)), eo));
            }
        }
        
        return bindings;
    }
}
