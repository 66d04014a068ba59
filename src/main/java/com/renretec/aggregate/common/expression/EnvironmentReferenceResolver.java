package com.renretec.aggregate.common.expression;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolver of the "env" schema: "{env/name}" gives the environment value of that name. Values of
 * the running evaluation (such as "previous" inside aggregate) come first, then those set here.
 */
public class EnvironmentReferenceResolver extends AbstractReferenceResolver
{
	private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());
	
	/**
	 * Sets a value for all later evaluations of the evaluator.
	 */
	public void set(String name, Object value)
	{
		values.put(name, value);
	}
	
	@Override
	public Object resolveReference(Reference ref, EvaluationEnvironment environment) throws EvaluationException
	{
		String name = ref.getField();
		
		if (name == null || ref.getContext() != null || ref.getEntity() != null)
		{
			throw new EvaluationException("Environment reference must name a value: {" + ref.getImage() + "}");
		}
		
		if (environment != null && environment.hasValue(name))
		{
			return environment.getValue(name);
		}
		
		synchronized (values)
		{
			if (values.containsKey(name))
			{
				return values.get(name);
			}
		}
		
		throw new EvaluationException("Environment value not defined: " + name);
	}
}
