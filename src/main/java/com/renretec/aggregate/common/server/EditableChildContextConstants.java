package com.renretec.aggregate.common.server;

/**
 * Marker interface of editable child contexts; it declares no constant of its own.
 */
public interface EditableChildContextConstants
{
}
