/*
 * Owns the root of a local context tree and serves lookups, start and stop, event delivery and an
 * executor for context work. setRoot hands the manager to an AbstractContext root. queue either
 * runs a delivery at once or hands it to a single daemon dispatcher thread created on demand. Mask
 * listeners are remembered so that contextAdded and contextRemoved can attach them to, or detach
 * them from, contexts that appear later. stop shuts down only the dispatcher and the executor that
 * the manager created itself.
 */
package com.renretec.aggregate.common.context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.util.NamedThreadFactory;

/**
 * Context manager of a local context tree. An asynchronous manager delivers events in its own
 * thread, in the order they were fired, from a queue of limited length (when it is full, delivery
 * happens in the firing thread). Context work runs on an executor: the one set, or a cached pool
 * created on first use. Its caller controller is unchecked.
 */
public class DefaultContextManager<C extends Context> implements ContextManager<C>
{
	/**
	 * Default limit on pending deliveries before queue falls back to running them in the firing
	 * thread.
	 */
	private static final int DEFAULT_MAX_EVENT_QUEUE_LENGTH = 100000;
	
	private final boolean async;
	
	private final int maxEventQueueLength;
	
	/**
	 * Caller passed to ContextUtils when masks are expanded in addMaskEventListener and
	 * removeMaskEventListener.
	 */
	private final CallerController callerController = new UncheckedCallerController();
	
	/**
	 * Unbounded by itself; queue enforces maxEventQueueLength by checking the size before adding.
	 */
	private final LinkedBlockingQueue<Runnable> eventQueue = new LinkedBlockingQueue<Runnable>();
	
	/**
	 * Every registered mask, event and listener triple, kept so that contexts added later also
	 * receive the listener; copy-on-write, so contextAdded can iterate while registrations change.
	 */
	private final List<MaskListener> maskListeners = new CopyOnWriteArrayList<MaskListener>();
	
	private volatile C root;
	
	private volatile boolean started;
	
	private volatile ExecutorService executorService;
	
	/**
	 * True only when executorService was created by getExecutorService; only then do stop or
	 * setExecutorService shut it down. Read and written under the instance lock.
	 */
	private boolean ownExecutorService;
	
	/**
	 * The one thread that drains eventQueue; null until the first asynchronous delivery, and null
	 * again after stop.
	 */
	private Thread eventDispatcher;
	
	public DefaultContextManager(boolean async)
	{
		this(async, DEFAULT_MAX_EVENT_QUEUE_LENGTH);
	}
	
	public DefaultContextManager(boolean async, int maxEventQueueLength)
	{
		this.async = async;
		this.maxEventQueueLength = maxEventQueueLength;
	}
	
	/**
	 * Manager attached to the root (see setRoot).
	 */
	public DefaultContextManager(C root, boolean async)
	{
		this(async);
		
		// Runs after the delegated constructor, so the async flag and the queue limit are in place
		// before the root is set up.
		setRoot(root);
	}
	
	@Override
	public C getRoot()
	{
		return root;
	}
	
	/**
	 * Attaches the manager to the root, which sets the tree up with it.
	 */
	@Override
	public void setRoot(C root)
	{
		this.root = root;
		
		// A null root, or one not derived from AbstractContext, is stored without setup.
		if (root instanceof AbstractContext)
		{
			((AbstractContext) root).setup(this);
		}
	}
	
	@Override
	public C get(String path, CallerController caller)
	{
		// Reads the volatile root once, so the null check and the lookup use the same root even if
		// setRoot runs meanwhile; returns null while no root is set.
		C currentRoot = root;
		
		return currentRoot != null ? (C) currentRoot.get(path, caller) : null;
	}
	
	@Override
	public C get(String path)
	{
		return get(path, null);
	}
	
	@Override
	public CallerController getCallerController()
	{
		return callerController;
	}
	
	/**
	 * Starts the tree.
	 */
	@Override
	public void start()
	{
		// Set before the tree starts, so isStarted is already true while the contexts start.
		started = true;
		
		C currentRoot = root;
		
		if (currentRoot != null)
		{
			currentRoot.start();
		}
	}
	
	/**
	 * Stops the tree, the event thread and the executor the manager created itself.
	 */
	@Override
	public void stop()
	{
		C currentRoot = root;
		
		if (currentRoot != null)
		{
			currentRoot.stop();
		}
		
		// Cleared only after the tree has stopped, so isStarted stays true while the contexts
		// stop.
		started = false;
		
		synchronized (this)
		{
			if (eventDispatcher != null)
			{
				// The interrupt ends the dispatcher's loop, whether it is waiting in take or
				// running a delivery; deliveries still queued stay in eventQueue, and the next
				// asynchronous delivery creates a new dispatcher because the field is null.
				eventDispatcher.interrupt();
				eventDispatcher = null;
			}
			
			// An executor supplied through setExecutorService belongs to its supplier and is left
			// running.
			if (ownExecutorService && executorService != null)
			{
				executorService.shutdown();
				executorService = null;
				ownExecutorService = false;
			}
		}
	}
	
	@Override
	public boolean isStarted()
	{
		return started;
	}
	
	/**
	 * True when events are delivered in the manager's own thread.
	 */
	boolean isAsync()
	{
		return async;
	}
	
	@Override
	public int getEventQueueLength()
	{
		return eventQueue.size();
	}
	
	/**
	 * Queues an event delivery for the event thread, or runs it now when the manager is
	 * synchronous or the queue is full.
	 */
	void queue(Runnable delivery)
	{
		// A synchronous manager delivers in the calling thread, and the delivery finishes before
		// queue returns.
		if (!async)
		{
			delivery.run();
			return;
		}
		
		// With the default limit, once 100000 deliveries are pending, the next one runs here at
		// once, ahead of those still queued.
		if (eventQueue.size() >= maxEventQueueLength)
		{
			Log.CONTEXT_EVENTS.warn("Event queue is full (" + maxEventQueueLength + " events), delivering in the firing thread");
			delivery.run();
			return;
		}
		
		// Started before adding, so the delivery does not wait in a queue with no thread taking
		// from it.
		ensureEventDispatcher();
		
		eventQueue.add(delivery);
	}
	
	private synchronized void ensureEventDispatcher()
	{
		// A dispatcher that has died is replaced and a live one is reused, so a single thread
		// takes deliveries in queue order.
		if (eventDispatcher != null && eventDispatcher.isAlive())
		{
			return;
		}
		
		eventDispatcher = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (!Thread.currentThread().isInterrupted())
				{
					Runnable delivery;
					
					try
					{
						delivery = eventQueue.take();
					}
					catch (InterruptedException ex)
					{
						break;
					}
					
					try
					{
						delivery.run();
					}
					catch (Throwable ex)
					{
						// A failing delivery is logged and the loop goes on, so one failing
						// listener does not halt delivery of later events.
						Log.CONTEXT_EVENTS.error("Error delivering event: " + ex.getMessage(), ex);
					}
				}
			}
		}, "ContextEventDispatcher");
		
		// A daemon thread, so an idle dispatcher does not keep the JVM from exiting.
		eventDispatcher.setDaemon(true);
		eventDispatcher.start();
	}
	
	@Override
	public synchronized ExecutorService getExecutorService()
	{
		// Created lazily on first request and marked as owned, so that stop later shuts it down.
		if (executorService == null)
		{
			executorService = Executors.newCachedThreadPool(new NamedThreadFactory("ContextOperationExecutor"));
			ownExecutorService = true;
		}
		
		return executorService;
	}
	
	@Override
	public synchronized void setExecutorService(ThreadPoolExecutor executorService)
	{
		// Replacing an executor this manager created shuts the old one down; a supplied executor
		// is never shut down here.
		if (ownExecutorService && this.executorService != null)
		{
			this.executorService.shutdown();
		}
		
		this.executorService = executorService;
		// The new executor stays the caller's to shut down.
		this.ownExecutorService = false;
	}
	
	@Override
	public void addMaskEventListener(String mask, String event, ContextEventListener listener)
	{
		// Recorded first, so contexts added from now on get the listener through contextAdded;
		// then it is attached to the contexts that already match.
		maskListeners.add(new MaskListener(mask, event, listener));
		
		for (Context con : ContextUtils.expandMaskToContexts(mask, this, callerController))
		{
			con.addEventListener(event, listener);
		}
	}
	
	@Override
	public void removeMaskEventListener(String mask, String event, ContextEventListener listener)
	{
		for (MaskListener ml : maskListeners)
		{
			// Matches the mask and event text by equals and the listener by identity; every
			// matching record is removed, duplicates included.
			if (ml.mask.equals(mask) && ml.event.equals(event) && ml.listener == listener)
			{
				maskListeners.remove(ml);
			}
		}
		
		// Detaches from the contexts that match now, even when no stored record matched.
		for (Context con : ContextUtils.expandMaskToContexts(mask, this, callerController))
		{
			con.removeEventListener(event, listener);
		}
	}
	
	/**
	 * Adds the mask listeners whose masks match the new context.
	 */
	@Override
	public void contextAdded(C con)
	{
		for (MaskListener ml : maskListeners)
		{
			// Only contexts that define the event receive the listener; a mask that matches a
			// context lacking that event skips it.
			if (ContextUtils.matchesToMask(ml.mask, con.getPath()) && con.getEventDefinition(ml.event) != null)
			{
				con.addEventListener(ml.event, ml.listener);
			}
		}
	}
	
	/**
	 * Removes the mask listeners the context got for its path.
	 */
	@Override
	public void contextRemoved(C con)
	{
		for (MaskListener ml : maskListeners)
		{
			// Unlike contextAdded, this does not check the event definition; the listener of every
			// matching mask is removed.
			if (ContextUtils.matchesToMask(ml.mask, con.getPath()))
			{
				con.removeEventListener(ml.event, ml.listener);
			}
		}
	}
	
	/**
	 * Called when the description or icon of a context changes; the base manager keeps nothing
	 * that depends on them.
	 */
	@Override
	public void contextInfoChanged(C con)
	{
	}
	
	/**
	 * One addMaskEventListener registration, compared field by field in removeMaskEventListener.
	 */
	private static class MaskListener
	{
		private final String mask;
		private final String event;
		private final ContextEventListener listener;
		
		MaskListener(String mask, String event, ContextEventListener listener)
		{
			this.mask = mask;
			this.event = event;
			this.listener = listener;
		}
	}
}
