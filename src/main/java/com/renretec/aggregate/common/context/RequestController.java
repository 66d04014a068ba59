package com.renretec.aggregate.common.context;

/**
 * Describes one request made to a context (reading or writing a variable, calling a function).
 * It is passed through to getters, setters and function implementations, which may look at its
 * concrete type.
 */
public interface RequestController
{
}
