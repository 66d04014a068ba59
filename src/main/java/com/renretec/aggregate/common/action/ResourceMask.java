package com.renretec.aggregate.common.action;

/**
 * Describes a kind of resource that may be dropped onto an action's context to start the action
 * with it (see ActionDefinition.setDropSources).
 */
public interface ResourceMask
{
}
