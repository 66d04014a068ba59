/*
 * Gives value readers a fixed name, which toString returns for log output.
 */
package com.renretec.aggregate.common.device.sync;

/**
 * Base of value readers, each named after the side of the synchronization it reads from (e.g. "Device");
 * the name is also its text form in logs.
 */
public abstract class AbstractValueReader implements ValueReader
{
	/**
	 * Set once, so the text in logs never changes.
	 */
	private final String name;
	
	public AbstractValueReader(String name)
	{
		this.name = name;
	}
	
	@Override
	public String toString()
	{
		return name;
	}
}
