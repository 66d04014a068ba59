/*
 * Pairs a listener thread with its own ThreadManager, where workers register. shutdown interrupts
 * the listener first and then asks that manager to shut down every worker still registered.
 */
package com.renretec.aggregate.common.util;

/**
 * Listener thread that starts worker threads of type T. Workers are created with its thread manager
 * and are shut down together with it.
 */
public class AggreGateServerThread<T extends AggreGateThread> extends Thread
{
	private final ThreadManager threadManager = new ThreadManager();
	
	public ThreadManager getThreadManager()
	{
		return threadManager;
	}
	
	/**
	 * Interrupts this thread and shuts down every worker thread still running.
	 */
	public void shutdown()
	{
		interrupt();
		
		threadManager.shutdownThreads();
	}
}
