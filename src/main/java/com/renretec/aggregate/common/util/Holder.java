/*
 * Holds one mutable value behind get and put; with the no-argument constructor the value starts as
 * null.
 */
package com.renretec.aggregate.common.util;

/**
 * A mutable box for one value, for setting a value from inside an anonymous class or another
 * thread. The value is volatile, so a value put by one thread is seen by others.
 */
public class Holder<T>
{
	private volatile T value;
	
	public Holder()
	{
	}
	
	public Holder(T value)
	{
		this.value = value;
	}
	
	public T get()
	{
		return value;
	}
	
	public void put(T value)
	{
		this.value = value;
	}
}
