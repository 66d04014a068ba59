package com.renretec.aggregate.common.server;

/**
 * Marker interface of device contexts; it declares no constant of its own.
 */
public interface DeviceContextConstants
{
}
