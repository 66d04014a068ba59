package com.renretec.aggregate.common.server;

/**
 * Marker interface of an autorun action context; it declares no constant of its own.
 */
public interface AutorunActionContextConstants
{
}
