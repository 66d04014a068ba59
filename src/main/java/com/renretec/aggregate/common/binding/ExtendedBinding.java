/*
 * Couples a Binding with its EvaluationOptions, both fixed at construction. The pair is rendered
 * as plain text for logs, or as escaped HTML text for display.
 */
package com.renretec.aggregate.common.binding;

/**
 * A binding together with the options saying when it is evaluated. Two extended bindings are
 * distinct objects even if they look alike.
 */
public class ExtendedBinding
{
	private final Binding binding;
	
	private final EvaluationOptions evaluationOptions;
	
	public ExtendedBinding(Binding binding, EvaluationOptions evaluationOptions)
	{
		this.binding = binding;
		this.evaluationOptions = evaluationOptions;
	}
	
	public Binding getBinding()
	{
		return binding;
	}
	
	public EvaluationOptions getEvaluationOptions()
	{
		return evaluationOptions;
	}
	
	/**
	 * The binding as one line of HTML text: "target = expression".
	 */
	public String displayString()
	{
		// Escapes the ampersand first, so the entities added for the angle brackets are not
		// escaped a second time. For example "a<b & c" becomes "a&lt;b &amp; c".
		return binding.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	@Override
	public String toString()
	{
		return binding + " (" + evaluationOptions + ")";
	}
}
