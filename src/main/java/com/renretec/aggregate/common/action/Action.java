package com.renretec.aggregate.common.action;

/**
 * One run of an action: a fresh instance is made by its definition (ActionDefinition.instantiate)
 * for every execution and driven by the action manager of the caller.
 */
public interface Action
{
}
