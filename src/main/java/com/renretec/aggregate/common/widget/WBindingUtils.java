/*
 * Builds references into a widget's form schema and filters lists of extended bindings by the
 * component, property or script they touch. Each filter walks the given list once and keeps the
 * matching bindings, in their original order, in a new LinkedList; the input list is left
 * unchanged. Depending on the method, a binding matches through its target reference, its
 * activator, or the text or parsed references of its expression.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.util.SyntaxErrorException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.component.WComponent;

/**
 * Lookups in a widget's bindings. Components are referred to with the "form" schema:
 * "form/label1:text" is the text of label1, "form/:submit@" the submit event of the widget (its
 * root context, named ""), "form/script()" the execution of a script.
 */
public class WBindingUtils
{
  public static final String E_SUBMIT = "submit";
  public static final String E_RESET = "reset";
  
  /**
   * Entity type that findScriptExecuteBindings requires of a script target.
   */
  private static final int ENTITY_FUNCTION = 2;
  
  /**
   * Event fired when the widget's data are submitted (a button operation "submit").
   */
  public static Reference getSubmitReference()
  {
    // The context between the schema and the colon is empty, so the event belongs to the widget's
    // root context.
    return new Reference(WidgetConstants.FORM_SCHEMA + "/:" + E_SUBMIT + "@");
  }
  
  /**
   * Event fired when the widget's data are reset (a button operation "reset").
   */
  public static Reference getResetReference()
  {
    return new Reference(WidgetConstants.FORM_SCHEMA + "/:" + E_RESET + "@");
  }
  
  /**
   * Reference to a property (variable) of a component: "form/name:property".
   */
  public static Reference getReferenceForComponentProperty(WComponent component, String property)
  {
    // The schema is set after construction; for label1 and text the reference points at property
    // text of label1 in the form schema.
    Reference ref = new Reference(component.getName(), property, 1, null);
    ref.setSchema(WidgetConstants.FORM_SCHEMA);
    return ref;
  }
  
  /**
   * Whether the reference points at a component of the widget of the name.
   */
  private static boolean refersTo(Reference ref, String componentName)
  {
    // The name is compared exactly, so "" matches only the root context; componentName must not be
    // null.
    return ref != null && WidgetConstants.FORM_SCHEMA.equals(ref.getSchema()) && componentName.equals(ref.getContext());
  }
  
  /**
   * Bindings whose target or activator is a component's entity, or whose expression reads one.
   * 
   * @throws SyntaxErrorException
   *           declared for callers that read binding expressions; none is thrown here
   */
  public static List<ExtendedBinding> getBindingsRelatedToComponent(List<ExtendedBinding> bindings, String componentName) throws SyntaxErrorException
  {
    List<ExtendedBinding> res = new LinkedList<ExtendedBinding>();
    // Expressions are matched as plain text, without parsing; the trailing colon keeps label1 from
    // matching a reference to label10.
    String inExpression = WidgetConstants.FORM_SCHEMA + "/" + componentName + ":";
    for (ExtendedBinding eb : bindings)
    {
      // The target and activator tests come first and short-circuit; the expression text is built
      // only when both fail.
      if (refersTo(eb.getBinding().getReference(), componentName) || refersTo(eb.getEvaluationOptions().getActivator(), componentName)
          || (eb.getBinding().getExpression() != null && eb.getBinding().getExpression().toString().contains(inExpression)))
      {
        res.add(eb);
      }
    }
    return res;
  }
  
  /**
   * Bindings whose target is the entity (property) of the component.
   */
  public static List<ExtendedBinding> getBindingsRelatedToEntity(List<ExtendedBinding> bindings, String componentName, String entity)
  {
    List<ExtendedBinding> res = new LinkedList<ExtendedBinding>();
    for (ExtendedBinding eb : bindings)
    {
      Reference target = eb.getBinding().getReference();
      // refersTo checks the target for null first, so getEntity is called only on an existing
      // reference; entity must not be null.
      if (refersTo(target, componentName) && entity.equals(target.getEntity()))
      {
        res.add(eb);
      }
    }
    return res;
  }
  
  /**
   * Bindings writing the variable of the component.
   */
  public static List<ExtendedBinding> getBindingsWithComponent(List<ExtendedBinding> bindings, String componentName, String variable)
  {
    return getBindingsRelatedToEntity(bindings, componentName, variable);
  }
  
  /**
   * Properties the binding involves, by component (context) name: the target's entity when the
   * target is a component of the widget, and the component properties its expression reads.
   */
  public static HashMap<String, Set<String>> getPropertiesRelatedToBinding(ExtendedBinding binding)
  {
    // Example: target "form/label1:text" and an expression reading "form/field1:value" give
    // {label1=[text], field1=[value]}.
    HashMap<String, Set<String>> res = new HashMap<String, Set<String>>();
    addFormProperty(res, binding.getBinding().getReference());
    // The component properties the expression reads are related to the binding too.
    if (binding.getBinding().getExpression() != null)
    {
      try
      {
        // Unlike getBindingsRelatedToComponent, this method parses the expression, so only
        // references found by parsing count.
        for (Reference ref : com.renretec.aggregate.common.expression.ExpressionUtils.findReferences(binding.getBinding().getExpression()))
        {
          addFormProperty(res, ref);
        }
      }
      catch (SyntaxErrorException ex)
      {
        // An expression that does not parse reads no property.
      }
    }
    return res;
  }
  
  private static void addFormProperty(HashMap<String, Set<String>> res, Reference ref)
  {
    if (ref != null && WidgetConstants.FORM_SCHEMA.equals(ref.getSchema()) && ref.getContext() != null && ref.getEntity() != null)
    {
      // computeIfAbsent makes each component's set only once, and the set drops a property met
      // twice, for example when the target is also read.
      res.computeIfAbsent(ref.getContext(), k -> new HashSet<String>()).add(ref.getEntity());
    }
  }

  
  /**
   * Bindings that execute the script: target "form/script()".
   */
  public static List<ExtendedBinding> findScriptExecuteBindings(String script, List<ExtendedBinding> bindings)
  {
    List<ExtendedBinding> res = new LinkedList<ExtendedBinding>();
    for (ExtendedBinding eb : bindings)
    {
      Reference target = eb.getBinding().getReference();
      // All four tests must pass: a non-null target in the form schema, of the function entity
      // type, whose entity is the script name.
      if (target != null && WidgetConstants.FORM_SCHEMA.equals(target.getSchema()) && target.getEntityType() == ENTITY_FUNCTION && script.equals(target.getEntity()))
      {
        res.add(eb);
      }
    }
    return res;
  }
}
