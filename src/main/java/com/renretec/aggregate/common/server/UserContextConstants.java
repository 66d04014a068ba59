package com.renretec.aggregate.common.server;

/**
 * Marker interface of user contexts; it declares no constant of its own.
 */
public interface UserContextConstants
{
}
