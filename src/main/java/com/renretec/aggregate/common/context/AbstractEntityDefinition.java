/*
 * Holds the fields that variable, function and event definitions share, and gives subclasses
 * helpers to order and compare definitions by them. The name is fixed at construction, while
 * description and group are set there and may change later, as may help, icon and hidden.
 * compareEntity and equalsEntity are protected, meant for the subclasses' own comparison and
 * equality. hashCode is built from the name alone, so it stays consistent with any equality that
 * includes equalsEntity.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.util.Util;

/**
 * What variable, function and event definitions share: a name unique within its kind in a
 * context, a description, a group ("|"-separated path, see ContextUtils.createGroup), a help
 * text, an icon and the hidden flag.
 */
public abstract class AbstractEntityDefinition implements Cloneable
{
	/**
	 * Has no setter, so it keeps the value given to the constructor; hashCode depends on it alone.
	 */
	private String name;
	
	private String description;
	
	private String group;
	
	private String help;
	
	private String iconId;
	
	private boolean hidden;
	
	protected AbstractEntityDefinition(String name, String description, String group)
	{
		this.name = name;
		this.description = description;
		this.group = group;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	

	public String getGroup()
	{
		return group;
	}
	
	public void setGroup(String group)
	{
		this.group = group;
	}
	

	public String getHelp()
	{
		return help;
	}
	
	public void setHelp(String help)
	{
		this.help = help;
	}
	
	public String getIconId()
	{
		return iconId;
	}
	
	public void setIconId(String iconId)
	{
		this.iconId = iconId;
	}
	
	public boolean isHidden()
	{
		return hidden;
	}
	
	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}
	
	/**
	 * Definitions of one kind sort by description (name when there is none), then by name.
	 */
	protected int compareEntity(AbstractEntityDefinition other)
	{
		// A null description falls back to the name, so "temp" described "Temperature" sorts as
		// "Temperature" and one with no description as "temp"; String.valueOf turns a null into
		// the text "null" so the comparison never throws.
		String own = description != null ? description : name;
		String others = other.description != null ? other.description : other.name;
		
		int res = String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(own), String.valueOf(others));
		
		// Ties in the case-insensitive text, such as two definitions both described "Level", are
		// broken by a case-sensitive comparison of names, so definitions with different non-null
		// names never compare as equal.
		return res != 0 ? res : String.valueOf(name).compareTo(String.valueOf(other.name));
	}
	
	protected boolean equalsEntity(AbstractEntityDefinition other)
	{
		// Compares all six shared fields through Util.equals; hashCode uses only the name, so
		// definitions equal here also hash alike.
		return Util.equals(name, other.name) && Util.equals(description, other.description) && Util.equals(group, other.group) && Util.equals(help, other.help)
				&& Util.equals(iconId, other.iconId) && hidden == other.hidden;
	}
	
	@Override
	public int hashCode()
	{
		return name != null ? name.hashCode() : 0;
	}
	
	/**
	 * Permissions compare by their text form, as they define no equality of their own.
	 */
	protected static boolean equalPermissions(Object first, Object second)
	{
		// Each side becomes its toString text, or null when absent, and the two texts go to
		// Util.equals.
		return Util.equals(first != null ? first.toString() : null, second != null ? second.toString() : null);
	}
	
	@Override
	public String toString()
	{
		// A definition named "temp" and described "Temperature" prints as "Temperature (temp)";
		// without a description it prints just "temp".
		return description != null ? description + " (" + name + ")" : name;
	}
	
	/**
	 * Name, description and group, for logs.
	 */
	public String toDetailedString()
	{
		// For name "temp", description "Temperature" and group "remote|WMI" this gives "temp
		// ('Temperature') [remote|WMI]"; an absent description or group drops its part.
		return name + (description != null ? " ('" + description + "')" : "") + (group != null ? " [" + group + "]" : "");
	}
}
