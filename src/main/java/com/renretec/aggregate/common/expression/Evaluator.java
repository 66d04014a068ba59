package com.renretec.aggregate.common.expression;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;

/**
 * Evaluates expressions. References without a schema go to the default resolver (contexts through
 * the context manager with the caller controller, fields of the default table); references with a
 * schema go to the resolver set for it. The "env" schema is always served by the environment
 * resolver. Every failure is reported as SyntaxErrorException or EvaluationException.
 */
public class Evaluator
{
	private static final String SCHEMA_ENVIRONMENT = "env";
	
	private final DefaultReferenceResolver defaultResolver;
	
	private final EnvironmentReferenceResolver environmentResolver = new EnvironmentReferenceResolver();
	
	private final Map<String, ReferenceResolver> resolvers = new ConcurrentHashMap<String, ReferenceResolver>();
	
	/**
	 * Any argument may be null.
	 */
	public Evaluator(ContextManager contextManager, Context defaultContext, DataTable defaultTable, CallerController caller)
	{
		this(new DefaultReferenceResolver(defaultTable));
		defaultResolver.setContextManager(contextManager);
		defaultResolver.setDefaultContext(defaultContext);
		defaultResolver.setCallerController(caller);
	}
	
	public Evaluator(ContextManager contextManager, CallerController caller)
	{
		this(contextManager, null, null, caller);
	}
	
	public Evaluator(DataTable defaultTable)
	{
		this(null, null, defaultTable, null);
	}
	
	public Evaluator(DefaultReferenceResolver defaultResolver)
	{
		this.defaultResolver = defaultResolver;
		resolvers.put(SCHEMA_ENVIRONMENT, environmentResolver);
	}
	
	public DefaultReferenceResolver getDefaultResolver()
	{
		return defaultResolver;
	}
	
	/**
	 * Resolver of "{env/name}" references, whose values can be set from outside.
	 */
	public EnvironmentReferenceResolver getEnvironmentResolver()
	{
		return environmentResolver;
	}
	
	/**
	 * Resolver of the schema, or null if none is set.
	 */
	public ReferenceResolver getResolver(String schema)
	{
		return resolvers.get(schema);
	}
	
	/**
	 * Sets the resolver of a schema; null removes it.
	 */
	public void setResolver(String schema, ReferenceResolver resolver)
	{
		if (resolver != null)
		{
			resolvers.put(schema, resolver);
		}
		else
		{
			resolvers.remove(schema);
		}
	}
	
	/**
	 * Value of the expression; null for an empty expression.
	 */
	public Object evaluate(Expression expression) throws SyntaxErrorException, EvaluationException
	{
		return evaluate(expression, null);
	}
	
	/**
	 * Value of the expression in the environment of a running evaluation (a resolver or function
	 * evaluating a nested expression), or in a new one if it is null.
	 */
	public Object evaluate(Expression expression, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
	{
		if (expression == null)
		{
			return null;
		}
		
		Node root = expression.getRoot();
		
		if (root == null)
		{
			return null;
		}
		
		try
		{
			return root.evaluate(environment != null ? environment : new EvaluationEnvironment(this));
		}
		catch (RuntimeException ex)
		{
			throw new EvaluationException("Error evaluating expression '" + expression.getText() + "': " + ex.getMessage(), ex);
		}
	}
	
	Object resolve(Reference ref, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
	{
		ReferenceResolver resolver = ref.getSchema() == null ? defaultResolver : resolvers.get(ref.getSchema());
		
		if (resolver == null)
		{
			throw new EvaluationException("No resolver for reference {" + ref.getImage() + "}");
		}
		
		try
		{
			return resolver.resolveReference(ref, environment);
		}
		catch (ContextException ex)
		{
			throw new EvaluationException("Error resolving reference {" + ref.getImage() + "}: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Text form of the value, or null.
	 */
	public String evaluateToString(Expression expression) throws SyntaxErrorException, EvaluationException
	{
		Object value = evaluate(expression);
		return value != null ? value.toString() : null;
	}
	
	/**
	 * Boolean value; null gives false. Numbers are true when not zero, and the texts "true" and
	 * "false" count as booleans.
	 */
	public boolean evaluateToBoolean(Expression expression) throws SyntaxErrorException, EvaluationException
	{
		return Values.toBoolean(evaluate(expression));
	}
	
	public Boolean evaluateToBooleanOrNull(Expression expression) throws SyntaxErrorException, EvaluationException
	{
		return Values.toBooleanOrNull(evaluate(expression));
	}
	
	/**
	 * Number value, or null; a value with no number form throws.
	 */
	public Number evaluateToNumber(Expression expression) throws SyntaxErrorException, EvaluationException
	{
		return evaluateToNumber(expression, true, true);
	}
	
	/**
	 * Number value converted as Util.convertToNumber(value, validate, allowNull) does; a value that
	 * does not convert under validate throws EvaluationException.
	 */
	public Number evaluateToNumber(Expression expression, boolean validate, boolean allowNull) throws SyntaxErrorException, EvaluationException
	{
		Object value = evaluate(expression);
		
		try
		{
			return Util.convertToNumber(value, validate, allowNull);
		}
		catch (IllegalArgumentException ex)
		{
			throw new EvaluationException("Expression '" + expression.getText() + "' gave no number: " + value, ex);
		}
	}
	
	public Color evaluateToColor(Expression expression) throws SyntaxErrorException, EvaluationException
	{
		Object value = evaluate(expression);
		
		if (value == null || value instanceof Color)
		{
			return (Color) value;
		}
		
		throw new EvaluationException("Expression '" + expression.getText() + "' gave no color: " + value);
	}
	
	public DataTable evaluateToDataTable(Expression expression) throws SyntaxErrorException, EvaluationException
	{
		Object value = evaluate(expression);
		
		if (value == null || value instanceof DataTable)
		{
			return (DataTable) value;
		}
		
		throw new EvaluationException("Expression '" + expression.getText() + "' gave no table: " + value);
	}
	
	@SuppressWarnings("rawtypes")
	public Comparable evaluateToComparable(Expression expression) throws SyntaxErrorException, EvaluationException
	{
		Object value = evaluate(expression);
		
		if (value == null || value instanceof Comparable)
		{
			return (Comparable) value;
		}
		
		throw new EvaluationException("Expression '" + expression.getText() + "' gave a value that cannot be ordered: " + value);
	}
}
