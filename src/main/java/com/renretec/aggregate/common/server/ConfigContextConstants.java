package com.renretec.aggregate.common.server;

/**
 * Marker interface of the configuration context; it declares no constant of its own.
 */
public interface ConfigContextConstants
{
}
