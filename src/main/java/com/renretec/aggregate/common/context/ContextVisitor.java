/*
 * Callback run on one context at a time; it may fail with ContextException.
 */
package com.renretec.aggregate.common.context;

/**
 * Visits a context and all its descendants (see Context.accept).
 */
public interface ContextVisitor
{
	void visit(Context context) throws ContextException;
}
