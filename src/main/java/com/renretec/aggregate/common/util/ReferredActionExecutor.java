package com.renretec.aggregate.common.util;

/**
 * Runs the actions a widget refers to on behalf of its user; widget engines are given one.
 */
public interface ReferredActionExecutor
{
}
