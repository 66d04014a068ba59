/*
 * Gives value writers a fixed name, which toString returns for log output.
 */
package com.renretec.aggregate.common.device.sync;

/**
 * Base of value writers, each named after the side of the synchronization it writes to (e.g. "Device");
 * the name is also its text form in logs.
 */
public abstract class AbstractValueWriter implements ValueWriter
{
	/**
	 * Set once, so the text in logs never changes.
	 */
	private final String name;
	
	public AbstractValueWriter(String name)
	{
		this.name = name;
	}
	
	@Override
	public String toString()
	{
		return name;
	}
}
