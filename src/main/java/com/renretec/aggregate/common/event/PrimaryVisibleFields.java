/*
 * Holds five independent visibility flags for the standard event columns, each a plain boolean
 * with a getter and a setter. Nothing ties the flags together, so every column may be turned off.
 */
package com.renretec.aggregate.common.event;

/**
 * Which of the standard event columns (context, event, data, level, acknowledgements) an event
 * filter shows. All of them are visible until turned off.
 */
public class PrimaryVisibleFields
{
	/**
	 * Each flag starts true, so a new instance shows every column; callers turn off only the
	 * columns they want hidden.
	 */
	private boolean context = true;
	private boolean event = true;
	private boolean data = true;
	private boolean level = true;
	private boolean acknowledgements = true;
	
	public boolean isContext()
	{
		return context;
	}
	
	public void setContext(boolean context)
	{
		this.context = context;
	}
	
	public boolean isEvent()
	{
		return event;
	}
	
	public void setEvent(boolean event)
	{
		this.event = event;
	}
	
	public boolean isData()
	{
		return data;
	}
	
	public void setData(boolean data)
	{
		this.data = data;
	}
	
	public boolean isLevel()
	{
		return level;
	}
	
	public void setLevel(boolean level)
	{
		this.level = level;
	}
	
	public boolean isAcknowledgements()
	{
		return acknowledgements;
	}
	
	public void setAcknowledgements(boolean acknowledgements)
	{
		this.acknowledgements = acknowledgements;
	}
}
