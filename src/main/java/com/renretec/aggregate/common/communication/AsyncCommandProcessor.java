/*
 * Decouples callers from sending: enqueue only offers the command to a bounded queue and, when no
 * sender task is active for this processor, starts one in the shared pool. The sending flag makes
 * sure at most one task drains a given queue, so commands leave in queue order. The task ends when
 * the queue is empty, the controller is disconnected or shutdown has been called.
 */
package com.renretec.aggregate.common.communication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.protocol.DefaultClientController;
import com.renretec.aggregate.common.protocol.OutgoingAggreGateCommand;
import com.renretec.aggregate.common.util.NamedThreadFactory;

/**
 * Sends the commands queued for one client in the background, in queue order, through the
 * controller's sendCommand. The sending runs in the shared senders pool, one task per client at a
 * time. The queue is bounded: commands that do not fit are dropped.
 */
public class AsyncCommandProcessor
{
	/**
	 * Core is 0 and the maximum is unbounded, so a client with queued commands always gets a
	 * thread. Idle threads end after 60 s.
	 */
	private static final ThreadPoolExecutor SENDERS_POOL = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new NamedThreadFactory("CommandSender"));
	
	private final DefaultClientController controller;
	
	private final BlockingQueue<OutgoingAggreGateCommand> queue;
	
	/**
	 * True while a sender task is scheduled or running for this processor. It is set by
	 * compareAndSet in startSending and cleared at the end of send.
	 */
	private final AtomicBoolean sending = new AtomicBoolean();
	
	/**
	 * Volatile, so a send loop running on a pool thread sees shutdown on its next pass.
	 */
	private volatile boolean shutDown;
	
	private final Runnable sender = new Runnable()
	{
		@Override
		public void run()
		{
			send();
		}
	};
	
	public AsyncCommandProcessor(DefaultClientController controller, int maxQueueLength)
	{
		this.controller = controller;
		// A non-positive length means unbounded. For example 0 gives a queue of capacity
		// Integer.MAX_VALUE.
		this.queue = new LinkedBlockingQueue<OutgoingAggreGateCommand>(maxQueueLength > 0 ? maxQueueLength : Integer.MAX_VALUE);
	}
	
	public static ThreadPoolExecutor getSendersPool()
	{
		return SENDERS_POOL;
	}
	
	/**
	 * Queues the command for sending. Returns false if it was dropped because the queue is full or
	 * the processor is shut down.
	 */
	public boolean enqueue(OutgoingAggreGateCommand cmd)
	{
		if (shutDown)
		{
			return false;
		}
		
		if (!queue.offer(cmd))
		{
			Log.CLIENTS.warn("Outgoing queue of " + controller + " is full (" + queue.size() + " commands), dropping a command");
			return false;
		}
		
		startSending();
		
		return true;
	}
	
	/**
	 * Drops the queued commands and refuses new ones.
	 */
	public void shutdown()
	{
		shutDown = true;
		queue.clear();
	}
	
	private void startSending()
	{
		// Only the caller that flips the flag from false to true submits a task, so concurrent
		// enqueues start at most one sender.
		if (!queue.isEmpty() && sending.compareAndSet(false, true))
		{
			SENDERS_POOL.execute(sender);
		}
	}
	
	private void send()
	{
		try
		{
			OutgoingAggreGateCommand cmd;
			
			while (!shutDown && (cmd = queue.poll()) != null)
			{
				// Once the controller is disconnected, the rest of the queue is discarded instead
				// of being tried one command at a time.
				if (!controller.isConnected())
				{
					queue.clear();
					break;
				}
				
				try
				{
					controller.sendCommand(cmd);
				}
				catch (Exception ex)
				{
					// A command that fails is logged and skipped, and the following commands are
					// still sent.
					Log.CLIENTS.debug("Error sending command to " + controller, ex);
				}
			}
		}
		finally
		{
			// Cleared in finally, so a runtime error in the loop cannot leave the flag set and
			// block all later sending.
			sending.set(false);
		}
		
		// A command queued after the last poll but before the flag was cleared is sent by a new task.
		if (!shutDown)
		{
			startSending();
		}
	}
}
