/*
 * Holds the immutable name and optional description of an event filter. toString prefers the
 * description, so a filter described as "Alarms" shows that text, while one without a description
 * shows its name.
 */
package com.renretec.aggregate.common.event;

/**
 * A named event filter, as created under a user's filters context; its rules are kept apart (see
 * EventFilterRule).
 */
public class EventFilter
{
	private final String name;
	private final String description;
	
	public EventFilter(String name, String description)
	{
		this.name = name;
		this.description = description;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	@Override
	public String toString()
	{
		return description != null ? description : name;
	}
}
