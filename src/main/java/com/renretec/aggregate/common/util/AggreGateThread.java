/*
 * Each worker is bound for life to the ThreadManager given at construction: the constructor adds
 * it there, and shutdown removes it before interrupting it. getOriginalName returns the name
 * Thread assigned, even after a later setName.
 */
package com.renretec.aggregate.common.util;

/**
 * Worker thread that belongs to a thread manager: it registers itself there when created and leaves
 * it on shutdown.
 */
public class AggreGateThread extends Thread
{
	private final ThreadManager threadManager;
	
	private final String originalName;
	
	public AggreGateThread(ThreadManager threadManager)
	{
		this.threadManager = threadManager;
		
		// The name the JVM gave, e.g. "Thread-12", kept before subclasses rename the thread.
		this.originalName = getName();
		
		threadManager.addThread(this);
	}
	
	public String getOriginalName()
	{
		return originalName;
	}
	
	/**
	 * Leaves the thread manager and interrupts this thread, so that its run loop ends.
	 */
	public void shutdown()
	{
		threadManager.removeThread(this);
		
		interrupt();
	}
}
