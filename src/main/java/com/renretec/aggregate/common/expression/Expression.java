package com.renretec.aggregate.common.expression;

import com.renretec.aggregate.common.util.SyntaxErrorException;

/**
 * Text of an expression (see ExpressionParser for the language). The text is parsed once, on first
 * evaluation; an empty or null text is legal and evaluates to null.
 */
public class Expression
{
	private final String text;
	
	private volatile Node root;
	
	private volatile boolean parsed;
	
	public Expression(String text)
	{
		this.text = text;
	}
	
	/**
	 * Expression made of the reference alone: "{" + image + "}".
	 */
	public Expression(Reference reference)
	{
		this("{" + reference.getImage() + "}");
	}
	
	public String getText()
	{
		return text;
	}
	
	/**
	 * Parsed tree, or null for an empty expression.
	 */
	Node getRoot() throws SyntaxErrorException
	{
		if (!parsed)
		{
			root = ExpressionParser.parse(text);
			parsed = true;
		}
		
		return root;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (!(obj instanceof Expression))
		{
			return false;
		}
		
		String otherText = ((Expression) obj).text;
		
		return text == null ? otherText == null : text.equals(otherText);
	}
	
	@Override
	public int hashCode()
	{
		return text != null ? text.hashCode() : 0;
	}
	
	@Override
	public String toString()
	{
		return text != null ? text : "";
	}
}
