/*
 * Owns a context tree from its root and serves path lookups, lifecycle, mask listeners and the
 * shared executor. Contexts report themselves through contextAdded, contextRemoved and
 * contextInfoChanged. Mask listeners registered here reach every context matching the mask,
 * including contexts added later.
 */
package com.renretec.aggregate.common.context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import com.renretec.aggregate.common.event.ContextEventListener;

/**
 * Holds a context tree: finds contexts by path, is told when contexts are added, removed or
 * changed, delivers events (in its own thread when asynchronous) and runs context work on its
 * executor.
 */
public interface ContextManager<C extends Context>
{
	C getRoot();
	
	/**
	 * Attaches the manager to the root context, which sets the tree up.
	 */
	void setRoot(C root);
	
	/**
	 * The context at an absolute path, or null when there is none or the caller may not see it.
	 */
	C get(String path, CallerController caller);
	
	C get(String path);
	
	/**
	 * The system caller: calls made with it are not checked against permissions.
	 */
	CallerController getCallerController();
	
	void start();
	
	void stop();
	
	boolean isStarted();
	
	/**
	 * Adds the listener to an event of every context whose path matches the mask, now and when
	 * such contexts are added later.
	 */
	void addMaskEventListener(String mask, String event, ContextEventListener listener);
	
	void removeMaskEventListener(String mask, String event, ContextEventListener listener);
	
	void contextAdded(C con);
	
	void contextRemoved(C con);
	
	void contextInfoChanged(C con);
	
	/**
	 * Number of events waiting for asynchronous delivery.
	 */
	int getEventQueueLength();
	
	ExecutorService getExecutorService();
	
	/**
	 * Takes a ThreadPoolExecutor, although getExecutorService returns the wider ExecutorService
	 * type.
	 */
	void setExecutorService(ThreadPoolExecutor executorService);
}
