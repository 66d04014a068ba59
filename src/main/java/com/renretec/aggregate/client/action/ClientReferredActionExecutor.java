package com.renretec.aggregate.client.action;

import com.renretec.aggregate.common.util.ReferredActionExecutor;

/**
 * Runs the actions a desktop widget refers to, in the client.
 */
public class ClientReferredActionExecutor implements ReferredActionExecutor
{
}
