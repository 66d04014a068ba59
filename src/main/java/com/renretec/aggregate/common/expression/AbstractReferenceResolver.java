/*
 * Adds nothing to ReferenceResolver except a public no-argument constructor for subclasses.
 */
package com.renretec.aggregate.common.expression;

/**
 * Base of reference resolvers: subclasses implement resolveReference only.
 */
public abstract class AbstractReferenceResolver implements ReferenceResolver
{
	public AbstractReferenceResolver()
	{
	}
}
