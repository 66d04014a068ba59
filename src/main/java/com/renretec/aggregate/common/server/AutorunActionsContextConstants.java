package com.renretec.aggregate.common.server;

/**
 * Marker interface of the autorun actions context; it declares no constant of its own.
 */
public interface AutorunActionsContextConstants
{
}
