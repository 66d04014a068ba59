/*
 * Polls a Condition on the Swing event dispatch thread until it holds or time runs out. The
 * boolean variant reports the outcome and the other variant fails the test. Every check goes
 * through check(), which hops to the EDT and carries a result or exception back.
 */
package com.renretec.aggregate.common.tests;

import javax.swing.SwingUtilities;

import junit.framework.Assert;

/**
 * Waiting helpers of the tests.
 */
public class TestUtils
{
	/**
	 * Checks the condition every interval until it holds or the timeout passes. It is checked on
	 * the event dispatch thread, between two events, so that GUI state it reads is not caught in
	 * the middle of a layout; once it holds, the layout pass that work queued before it scheduled
	 * runs too.
	 * 
	 * @return whether the condition held
	 */
	public static boolean wait(long timeout, long interval, Condition condition) throws Exception
	{
		// The condition is always tried once more after the deadline passes. With a timeout of 100
		// and an interval of 50, checks come at about 0, 50, 100 and 150, and only at 150 does it
		// return false.
		long deadline = System.currentTimeMillis() + timeout;
		while (!check(condition))
		{
			if (System.currentTimeMillis() > deadline)
			{
				return false;
			}
			Thread.sleep(interval);
		}
		check(new Condition()
		{
			@Override
			public boolean check()
			{
				return true;
			}
		});
		return true;
	}
	
	/**
	 * Like wait(long, long, Condition), failing the test with the message when the timeout passes.
	 */
	public static void wait(long timeout, long interval, String failureMessage, Condition condition) throws Exception
	{
		if (!wait(timeout, interval, condition))
		{
			Assert.fail(failureMessage);
		}
	}
	
	private static boolean check(final Condition condition) throws Exception
	{
		// invokeAndWait throws when called on the EDT itself, so a caller already there checks
		// directly.
		if (SwingUtilities.isEventDispatchThread())
		{
			return condition.check();
		}
		// One-element arrays let the anonymous Runnable hand a value and an exception back through
		// final locals.
		final boolean[] result = new boolean[1];
		final Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					result[0] = condition.check();
				}
				catch (Exception ex)
				{
					error[0] = ex;
				}
			}
		});
		// Rethrown on the caller's thread as the check's own exception, since Runnable.run cannot
		// throw a checked one.
		if (error[0] != null)
		{
			throw error[0];
		}
		return result[0];
	}
}
