/*
 * Wraps any underlying failure as the checked AggreGateException subtype that plug-in steps and
 * PluginDirector declare.
 */
package com.renretec.aggregate.common.plugin;

import com.renretec.aggregate.common.AggreGateException;

/**
 * Failure of a plug-in in one of its life-cycle steps (initialization, installation, global or per-user set-up).
 */
public class PluginException extends AggreGateException
{
	public PluginException(Throwable cause)
	{
		super(cause);
	}
}
