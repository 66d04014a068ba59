/*
 * Caller controller whose permission checking is always off and which passes null caller data to
 * its superclass.
 */
package com.renretec.aggregate.common.context;

/**
 * Caller controller that allows method calls without security and state checking. It has no
 * caller data.
 */
public class UncheckedCallerController extends AbstractCallerController<CallerData>
{
	public UncheckedCallerController()
	{
		super(null);
	}
	
	@Override
	public boolean isPermissionCheckingEnabled()
	{
		return false;
	}
}
