package com.renretec.aggregate.common.context;

/**
 * Data a caller controller carries for its caller (a client session, a server-side job...). The
 * framework only passes it through; its content is defined by the implementing class.
 */
public interface CallerData
{
}
