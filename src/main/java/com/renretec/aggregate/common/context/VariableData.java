/*
 * Holds the runtime state a context keeps for one variable: a read-write lock that lets reads
 * proceed together while a write runs alone, plus atomic read and write counters that context code
 * in this package raises.
 */
package com.renretec.aggregate.common.context;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Runtime data of one variable of a context: the lock that orders its reads and writes and the
 * number of reads and writes made.
 */
public class VariableData
{
	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	
	private final AtomicLong getCount = new AtomicLong();
	
	private final AtomicLong setCount = new AtomicLong();
	
	/**
	 * Reads of the variable hold the read lock, writes hold the write lock.
	 */
	public ReentrantReadWriteLock getReadWriteLock()
	{
		return readWriteLock;
	}
	
	public long getGetCount()
	{
		return getCount.get();
	}
	
	public long getSetCount()
	{
		return setCount.get();
	}
	
	/**
	 * Package-private, like registerSet, so only context code updates the counters; the atomic
	 * increments keep them exact under concurrent access.
	 */
	void registerGet()
	{
		getCount.incrementAndGet();
	}
	
	void registerSet()
	{
		setCount.incrementAndGet();
	}
}
