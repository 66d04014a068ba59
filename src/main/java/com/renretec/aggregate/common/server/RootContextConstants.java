package com.renretec.aggregate.common.server;

/**
 * Marker interface of the root context; it declares no constant of its own.
 */
public interface RootContextConstants
{
}
