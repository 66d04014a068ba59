package com.renretec.aggregate.common.server;

/**
 * Marker interface of the administration context; it declares no constant of its own.
 */
public interface AdministrationContextConstants
{
}
