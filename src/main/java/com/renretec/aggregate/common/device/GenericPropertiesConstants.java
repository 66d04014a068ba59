package com.renretec.aggregate.common.device;

/**
 * Marker interface of the generic properties of a device; it declares no constant of its own.
 */
public interface GenericPropertiesConstants
{
}
