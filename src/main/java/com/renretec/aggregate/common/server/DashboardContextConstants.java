package com.renretec.aggregate.common.server;

/**
 * Marker interface of a dashboard context; it declares no constant of its own.
 */
public interface DashboardContextConstants
{
}
