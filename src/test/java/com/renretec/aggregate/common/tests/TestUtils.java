package com.renretec.aggregate.common.tests;

import junit.framework.Assert;

/**
 * Waiting helpers of the tests.
 */
public class TestUtils
{
	/**
	 * Checks the condition every interval until it holds or the timeout passes.
	 * 
	 * @return whether the condition held
	 */
	public static boolean wait(long timeout, long interval, Condition condition) throws Exception
	{
		long deadline = System.currentTimeMillis() + timeout;
		while (!condition.check())
		{
			if (System.currentTimeMillis() > deadline)
			{
				return false;
			}
			Thread.sleep(interval);
		}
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
}
