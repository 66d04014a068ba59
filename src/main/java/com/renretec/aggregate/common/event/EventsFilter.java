/*
 * Decides which events pass by testing each event against a private copy of a list of
 * EventFilterRule objects; one matching rule is enough. Separately, it builds the map of event
 * properties that filter expressions read as environment values.
 */
package com.renretec.aggregate.common.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.data.Event;

/**
 * A filter applied to events, both those delivered as they happen and those read from the event
 * history: an event passes when one of the rules selects it. A filter without rules passes every
 * event.
 */
public class EventsFilter
{
	/**
	 * Names of the event properties in the environment of filter expressions ({env/level}...).
	 */
	private static final String ENV_ID = "id";
	private static final String ENV_CONTEXT = "context";
	private static final String ENV_EVENT = "event";
	private static final String ENV_LEVEL = "level";
	private static final String ENV_CREATIONTIME = "creationtime";
	
	private final List<EventFilterRule> rules;
	
	public EventsFilter(List<EventFilterRule> rules)
	{
		// Copied so that later changes to the caller's list do not change the filter. A null list
		// makes the ArrayList constructor throw NullPointerException.
		this.rules = new ArrayList<EventFilterRule>(rules);
	}
	
	/**
	 * The event's own properties (ID, context path, name, level, creation time), offered to
	 * expressions evaluated over the event data as environment values.
	 */
	public static Map<String, Object> getEnvironment(Event ev)
	{
		// A new HashMap is built on each call. Its values come straight from the event, e.g. the
		// numeric level and the context path.
		Map<String, Object> env = new HashMap<String, Object>();
		env.put(ENV_ID, ev.getId());
		env.put(ENV_CONTEXT, ev.getContext());
		env.put(ENV_EVENT, ev.getName());
		env.put(ENV_LEVEL, ev.getLevel());
		env.put(ENV_CREATIONTIME, ev.getCreationtime());
		return env;
	}
	
	/**
	 * Tells whether the event passes the filter.
	 * 
	 * @param realtime
	 *          true for an event being delivered, false for one read from the history; the rules
	 *          apply alike to both
	 */
	public boolean pass(Event ev, CallerController caller, ContextManager cm, boolean realtime)
	{
		// No rules means no restriction, so an empty filter passes every event rather than none.
		if (rules.isEmpty())
		{
			return true;
		}
		
		// Rules are joined by OR in list order, stopping at the first match, so their order
		// changes only how much work is done, never the result.
		for (EventFilterRule rule : rules)
		{
			if (rule.matches(ev))
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public String toString()
	{
		return rules.toString();
	}
}
