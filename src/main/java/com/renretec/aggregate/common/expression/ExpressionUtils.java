package com.renretec.aggregate.common.expression;

import java.util.LinkedList;
import java.util.List;

import com.renretec.aggregate.common.util.SyntaxErrorException;

/**
 * Helpers working on the text of expressions.
 */
public class ExpressionUtils
{
	/**
	 * Every reference written in the expression, in source order and with repeats (references
	 * inside the parameters of a function reference are not listed).
	 */
	public static List<Reference> findReferences(Expression expression) throws SyntaxErrorException
	{
		List<Reference> res = new LinkedList<Reference>();
		
		Node root = expression.getRoot();
		
		if (root != null)
		{
			root.collectReferences(res);
		}
		
		return res;
	}
	
	/**
	 * Checks that the expression parses. If allowEmpty is false, an empty expression is a syntax
	 * error too.
	 */
	public static void validateSyntax(Expression expression, boolean allowEmpty) throws SyntaxErrorException
	{
		parse(expression, allowEmpty);
	}
	
	/**
	 * Parses the expression, throwing SyntaxErrorException if it is malformed (or, unless
	 * allowEmpty is set, empty). Plain text such as a bare word is not an expression.
	 */
	public static void parse(Expression expression, boolean allowEmpty) throws SyntaxErrorException
	{
		if (expression.getRoot() == null && !allowEmpty)
		{
			throw new SyntaxErrorException("Expression is empty");
		}
	}
}
