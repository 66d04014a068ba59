/*
 * Holds the runtime state a context keeps for one function: a lock that keeps runs of a
 * non-concurrent function from overlapping, and an atomic call counter that package code raises
 * through registerExecution.
 */
package com.renretec.aggregate.common.context;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runtime data of one function of a context: the lock a non-concurrent function runs under and
 * the number of calls made.
 */
public class FunctionData
{
	private final ReentrantLock executionLock = new ReentrantLock();
	
	private final AtomicLong executionCount = new AtomicLong();
	
	/**
	 * Held while a non-concurrent function runs, so its calls do not interleave.
	 */
	public ReentrantLock getExecutionLock()
	{
		return executionLock;
	}
	
	public long getExecutionCount()
	{
		return executionCount.get();
	}
	
	/**
	 * Package-private, so only context code counts calls; the atomic increment keeps the count
	 * exact when calls run in parallel.
	 */
	void registerExecution()
	{
		executionCount.incrementAndGet();
	}
}
