/*
 * Pairs a parsed target reference with an expression. Both parts are fixed at construction and are
 * only read afterwards. toString rebuilds the "target = expression" text from the reference image
 * and the expression text, and ExtendedBinding reuses that text for display.
 */
package com.renretec.aggregate.common.binding;

import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;

/**
 * Ties a target reference to an expression: when the binding is evaluated, the value of the
 * expression is written to the target. A function target is called (a field of it fills that
 * input field), so with an empty expression the call is the whole effect.
 */
public class Binding
{
	private final Reference reference;
	
	private final Expression expression;
	
	/**
	 * Parses the target reference (one enclosing pair of braces is allowed); a malformed one throws
	 * IllegalArgumentException.
	 */
	public Binding(String reference, String expression)
	{
		// Parsing happens here, so a malformed reference fails when the Binding is created, not
		// later.
		this(new Reference(reference), new Expression(expression));
	}
	
	public Binding(Reference reference, Expression expression)
	{
		this.reference = reference;
		this.expression = expression;
	}
	
	public Reference getReference()
	{
		return reference;
	}
	
	public Expression getExpression()
	{
		return expression;
	}
	
	/**
	 * "target = expression".
	 */
	@Override
	public String toString()
	{
		// Uses the reference image, the same text that Bindings stores in its target field, rather
		// than the Reference's own toString.
		return reference.getImage() + " = " + expression.toString();
	}
}
