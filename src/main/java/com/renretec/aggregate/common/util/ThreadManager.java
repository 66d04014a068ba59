/*
 * Records registered threads in a synchronized set that keeps insertion order, so shutdownThreads
 * asks each thread to shut down in registration order.
 */
package com.renretec.aggregate.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the worker threads started by one server thread, so that they can all be shut down together
 * with it.
 */
public class ThreadManager
{
	private final Set<AggreGateThread> threads = new LinkedHashSet<AggreGateThread>();
	
	void addThread(AggreGateThread thread)
	{
		synchronized (threads)
		{
			threads.add(thread);
		}
	}
	
	void removeThread(AggreGateThread thread)
	{
		synchronized (threads)
		{
			threads.remove(thread);
		}
	}
	
	/**
	 * Shuts down every thread still registered. A copy is walked, since each shutdown removes its
	 * thread from the set.
	 */
	void shutdownThreads()
	{
		List<AggreGateThread> copy;
		
		synchronized (threads)
		{
			copy = new ArrayList<AggreGateThread>(threads);
		}
		
		for (AggreGateThread thread : copy)
		{
			// shutdown is called with the lock released, so other threads can add or remove
			// entries meanwhile; a thread added after the copy is not shut down.
			thread.shutdown();
		}
	}
}
