package com.renretec.aggregate.common.server;

/**
 * Marker interface of the trackers context; it declares no constant of its own.
 */
public interface TrackersContextConstants
{
}
