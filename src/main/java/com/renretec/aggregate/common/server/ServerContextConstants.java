package com.renretec.aggregate.common.server;

/**
 * Marker interface of server contexts; it declares no constant of its own.
 */
public interface ServerContextConstants
{
}
