package com.renretec.aggregate.common.server;

/**
 * Marker interface of installable contexts; it declares no constant of its own.
 */
public interface InstallableContextConstants
{
}
