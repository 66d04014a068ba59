/*
 * Provides static event helpers. getEventDefinitions expands a context mask through ContextUtils,
 * collects the definitions of each context, and removes duplicates by name through the private add
 * method.
 */
package com.renretec.aggregate.common.event;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;

/**
 * Helpers for events.
 */
public final class EventUtils
{
	private static final String ANY_EVENT = "*";
	
	private EventUtils()
	{
	}
	
	/**
	 * The definitions of an event ("*" for every event) that the contexts matching a mask offer the
	 * caller. Each name appears once, with the definition of the first context that has it.
	 */
	public static List<EventDefinition> getEventDefinitions(ContextManager cm, String contextMask, String eventName, CallerController caller)
	{
		// LinkedHashMap keeps names in the order they were first found, so the result follows the
		// order of the expanded contexts. E.g. if contexts A and B both define "alarm", A's
		// definition appears once.
		Map<String, EventDefinition> definitions = new LinkedHashMap<String, EventDefinition>();
		
		for (Context con : ContextUtils.expandMaskToContexts(contextMask, cm, caller))
		{
			if (ANY_EVENT.equals(eventName))
			{
				for (Object ed : con.getEventDefinitions(caller))
				{
					// The cast assumes every element returned by getEventDefinitions is an
					// EventDefinition.
					add(definitions, (EventDefinition) ed);
				}
			}
			else
			{
				add(definitions, con.getEventDefinition(eventName, caller));
			}
		}
		
		// Copied into a new LinkedList, so callers can change the result without touching the map.
		return new LinkedList<EventDefinition>(definitions.values());
	}
	
	private static void add(Map<String, EventDefinition> definitions, EventDefinition ed)
	{
		// A null definition is skipped, which covers contexts that lack the named event. A name
		// already present keeps its first definition and is not replaced.
		if (ed != null && !definitions.containsKey(ed.getName()))
		{
			definitions.put(ed.getName(), ed);
		}
	}
}
