/*
 * Makes AbstractCallerController instantiable for any caller data type by passing the data
 * straight to its constructor.
 */
package com.renretec.aggregate.common.context;

/**
 * Plain caller controller used by server-side code and tests: it logs in and out and is checked
 * against its permissions. The caller data may be null.
 */
public class DefaultCallerController<D extends CallerData> extends AbstractCallerController<D>
{
	public DefaultCallerController(D callerData)
	{
		super(callerData);
	}
}
