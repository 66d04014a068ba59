package com.renretec.aggregate.common.server;

/**
 * Marker interface of the alerts plug-in; it declares no constant of its own.
 */
public interface AlertConstants
{
}
