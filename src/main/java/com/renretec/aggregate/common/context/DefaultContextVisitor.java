package com.renretec.aggregate.common.context;

/**
 * Base of context visitors; subclasses implement visit.
 */
public abstract class DefaultContextVisitor implements ContextVisitor
{
}
