package com.renretec.aggregate.common.action;

/**
 * What a finished action hands back to whoever ran it (for example to an action that redirected
 * to it). Null stands for "no result".
 */
public interface ActionResult
{
}
