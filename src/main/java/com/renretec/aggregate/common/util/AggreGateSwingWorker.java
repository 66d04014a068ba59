/*
 * Subclasses put their GUI code in run(). start() and execute() both wrap it in a Runnable posted
 * with SwingUtilities.invokeLater. That Runnable calls runAndLog, which catches any Exception, so
 * a failing task is logged and never propagates onto the dispatch thread.
 */
package com.renretec.aggregate.common.util;

import javax.swing.SwingUtilities;

import com.renretec.aggregate.common.Log;

/**
 * A piece of GUI work, written in {@link #run()}, that is run off the calling thread, on the Swing
 * event dispatch thread, by {@link #start()} or {@link #execute()}.
 * One worker may be started any number of times. An exception thrown by run() is logged.
 * 
 * @param <E>
 *          the checked exception run() may throw
 */
public abstract class AggreGateSwingWorker<E extends Exception>
{
	public abstract void run() throws E;
	
	/**
	 * Queues the work on the Swing event dispatch thread and returns at once: the work is GUI work
	 * (layout, repaint, selection, tool bar state), so it runs after the events queued before it.
	 */
	public void start()
	{
		execute();
	}
	
	/**
	 * Queues the work on the Swing event dispatch thread and returns at once.
	 */
	public void execute()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// A plain run() call here would resolve to this Runnable's own run method and
				// recurse forever, hence the differently named helper.
				runAndLog();
			}
		});
	}
	
	private void runAndLog()
	{
		try
		{
			run();
		}
		catch (Exception ex)
		{
			Log.GUI.warn("Error in Swing worker: " + ex.getMessage(), ex);
		}
	}
}
