package com.renretec.aggregate.common.server;

/**
 * Marker interface of the alerts context; it declares no constant of its own.
 */
public interface AlertsContextConstants
{
}
