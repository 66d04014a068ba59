package com.renretec.aggregate.common.server;

/**
 * Marker interface of editable children contexts; it declares no constant of its own.
 */
public interface EditableChildrenContextConstants
{
}
