package com.renretec.aggregate.common.expression;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.util.SyntaxErrorException;

/**
 * Gives the value of references of one schema. An evaluator holds a default resolver (references
 * without a schema) and one resolver per schema.
 */
public interface ReferenceResolver
{
	/**
	 * Value of the reference. The environment is that of the running evaluation; it may be null
	 * when the resolver is called outside one.
	 */
	Object resolveReference(Reference ref, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException, ContextException;
}
