/*
 * Tests single events against an event name, a context mask and a minimum level. EventsFilter
 * holds a list of these rules and passes an event when any of them matches.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;

/**
 * One rule of an event filter: selects the events of a name ("*" for any) fired in the contexts
 * a mask matches, with at least a level.
 */
public class EventFilterRule
{
	private static final String ANY_EVENT = "*";
	
	private final String description;
	private final String mask;
	private final String event;
	
	/**
	 * Starts at NONE (0), the lowest level, so a rule that never gets setLevel accepts events of
	 * every level.
	 */
	private int level = EventLevel.NONE;
	
	public EventFilterRule(String description, String mask, String event)
	{
		this.description = description;
		this.mask = mask;
		this.event = event;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String getMask()
	{
		return mask;
	}
	
	public String getEvent()
	{
		return event;
	}
	
	public int getLevel()
	{
		return level;
	}
	
	/**
	 * Lowest level of the selected events.
	 */
	public void setLevel(int level)
	{
		this.level = level;
	}
	
	/**
	 * Tells whether the rule selects the event.
	 */
	boolean matches(Event ev)
	{
		// All three tests must hold. E.g. an "alarm" event of level ERROR (4), checked by a rule
		// for "alarm" at WARNING (3), passes the name and level tests; the result then rests on
		// ContextUtils.matchesToMask for its context.
		return (ANY_EVENT.equals(event) || event.equals(ev.getName())) && ev.getLevel() >= level && ContextUtils.matchesToMask(mask, ev.getContext());
	}
	
	@Override
	public String toString()
	{
		return mask + ":" + event + " >= " + level;
	}
}
