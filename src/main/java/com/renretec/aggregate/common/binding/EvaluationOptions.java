/*
 * Holds the evaluation settings of a binding: a bit pattern for the startup and event flags, a
 * period and an optional activator reference. All constructors funnel into the pattern
 * constructor. That is why the boolean forms compute the bits first and set the period afterwards.
 * The activator can be replaced later through setActivator, which is how Bindings attaches a
 * parsed one.
 */
package com.renretec.aggregate.common.binding;

import com.renretec.aggregate.common.expression.Reference;

/**
 * When a binding is evaluated: once on startup, on an event, and every period milliseconds (0 for
 * never). The pattern holds the first two as bits, 1 for startup and 2 for event. An event binding
 * with an activator (a reference to an event, such as "form/button1:click@") runs when the
 * activator fires; without one it runs when a value its expression refers to changes.
 */
public class EvaluationOptions
{
	private static final int STARTUP = 1;
	private static final int EVENT = 2;
	
	private int pattern;
	
	private long period;
	
	private Reference activator;
	
	/**
	 * Evaluation on startup and on event.
	 */
	public EvaluationOptions()
	{
		// 1 | 2 gives 3, so both isStartup and isEvent return true.
		this(STARTUP | EVENT);
	}
	
	public EvaluationOptions(int pattern)
	{
		// Bits other than 1 and 2 are kept but ignored by the getters.
		this.pattern = pattern;
	}
	
	public EvaluationOptions(boolean startup, boolean event)
	{
		this(startup, event, 0);
	}
	
	public EvaluationOptions(boolean startup, boolean event, long period)
	{
		// For example startup false and event true give 0 | 2 = 2, so only isEvent returns true.
		this((startup ? STARTUP : 0) | (event ? EVENT : 0));
		this.period = period;
	}
	
	/**
	 * Evaluation on the activator event, and also on startup if asked. A malformed activator throws
	 * IllegalArgumentException.
	 */
	public EvaluationOptions(boolean startup, String activator)
	{
		// Always sets the event bit; only the startup bit depends on the argument. A null
		// activator leaves the options without one.
		this(startup, true);
		this.activator = activator != null ? new Reference(activator) : null;
	}
	
	public boolean isStartup()
	{
		return (pattern & STARTUP) != 0;
	}
	
	public boolean isEvent()
	{
		return (pattern & EVENT) != 0;
	}
	
	/**
	 * Period of re-evaluation in milliseconds, 0 for none.
	 */
	public long getPeriod()
	{
		return period;
	}
	
	public Reference getActivator()
	{
		return activator;
	}
	
	public void setActivator(Reference activator)
	{
		this.activator = activator;
	}
	
	@Override
	public String toString()
	{
		// The activator part appears only when one is set.
		return "startup=" + isStartup() + ", event=" + isEvent() + ", period=" + period + (activator != null ? ", activator=" + activator : "");
	}
}
