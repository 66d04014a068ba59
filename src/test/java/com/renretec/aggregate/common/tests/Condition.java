/*
 * Callback polled by TestUtils.wait; a thrown exception aborts the wait.
 */
package com.renretec.aggregate.common.tests;

/**
 * A condition a test waits for.
 */
public abstract class Condition
{
	public abstract boolean check() throws Exception;
}
