/*
 * Describes one persistence binding as an immutable value: name, column type, index name and
 * expression text, plus the expression compiled once in the constructor. equals and hashCode
 * compare the four texts, so bindings built from the same texts count as equal.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.Util;

/**
 * Stores a value computed from each event's data in a column of its own (named "key_" plus the
 * binding name) of a dedicated event table, so events can be looked up by it. Bindings with the
 * same index name share one database index; a null index means no index.
 */
public class PersistenceBinding
{
	private final String name;
	private final String type;
	private final String index;
	private final String expression;
	
	private final Expression compiledExpression;
	
	/**
	 * @param type
	 *          database type of the column (e.g. "string")
	 * @param expression
	 *          text of the expression evaluated over the event data
	 */
	public PersistenceBinding(String name, String type, String index, String expression)
	{
		this.name = name;
		this.type = type;
		this.index = index;
		this.expression = expression;
		// Parsed here rather than once per event. A null text gives a null compiled expression and
		// no parse attempt.
		this.compiledExpression = expression != null ? new Expression(expression) : null;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getType()
	{
		return type;
	}
	
	public String getIndex()
	{
		return index;
	}
	
	/**
	 * The expression, kept across events so it is parsed only once; null without one.
	 */
	public Expression getCompiledExpression()
	{
		return compiledExpression;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof PersistenceBinding))
		{
			return false;
		}
		PersistenceBinding other = (PersistenceBinding) obj;
		// The compiled expression is left out, since it is derived from the text; the four text
		// fields alone decide equality.
		return Util.equals(name, other.name) && Util.equals(type, other.type) && Util.equals(index, other.index) && Util.equals(expression, other.expression);
	}
	
	@Override
	public int hashCode()
	{
		// Combines the same four fields as equals with the 17/31 scheme, counting null as 0, so
		// bindings that are equal get the same hash.
		int result = 17;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (index != null ? index.hashCode() : 0);
		result = 31 * result + (expression != null ? expression.hashCode() : 0);
		return result;
	}
	
	@Override
	public String toString()
	{
		// A null index prints as "index null", and a null expression as "= null".
		return name + " (" + type + ", index " + index + ") = " + expression;
	}
}
