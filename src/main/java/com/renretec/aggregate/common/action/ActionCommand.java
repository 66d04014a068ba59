package com.renretec.aggregate.common.action;

/**
 * Something a running action asks its client to do (show a dialog, open a window, supply a
 * parameter...). The client answers each command with a GenericActionResponse.
 */
public interface ActionCommand
{
}
