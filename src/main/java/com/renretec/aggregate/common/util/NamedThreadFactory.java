/*
 * Creates non-daemon pool threads named after the pool plus a sequence number from a per-factory
 * counter, all set to one fixed priority.
 */
package com.renretec.aggregate.common.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory for pools: threads are named after the pool with a running number, e.g.
 * "Synchronizer-3", and get the given priority.
 */
public class NamedThreadFactory implements ThreadFactory
{
	private final String name;
	
	private final int priority;
	
	private final AtomicInteger counter = new AtomicInteger();
	
	public NamedThreadFactory(String name)
	{
		this(name, Thread.NORM_PRIORITY);
	}
	
	public NamedThreadFactory(String name, int priority)
	{
		this.name = name;
		this.priority = priority;
	}
	
	@Override
	public Thread newThread(Runnable r)
	{
		// incrementAndGet numbers threads from 1 without repeats, even when threads are created
		// concurrently.
		Thread thread = new Thread(r, name + "-" + counter.incrementAndGet());
		
		// A thread created by a daemon thread would otherwise be a daemon too.
		thread.setDaemon(false);
		// Thread.setPriority throws IllegalArgumentException outside MIN_PRIORITY..MAX_PRIORITY
		// and lowers the value to the thread group's maximum.
		thread.setPriority(priority);
		
		return thread;
	}
}
