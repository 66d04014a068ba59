/*
 * Carries the six settings of an entity-related action as final values set once by the
 * constructor; toString is the only method that reads them back.
 */
package com.renretec.aggregate.common.action;

/**
 * Declares an action offered on variables or events (entities) rather than on contexts: on the
 * entities of the contexts matching a mask (null for all) that belong to an entity group (null for
 * all), the action with the given name of the target context (null for the entity's own context)
 * is shown with the given description and icon.
 */
public class EntityRelatedActionDescriptor
{
	private final String mask;
	
	private final String entityGroup;
	
	private final String targetContext;
	
	private final String actionName;
	
	private final String description;
	
	private final String iconId;
	
	public EntityRelatedActionDescriptor(String mask, String entityGroup, String targetContext, String actionName, String description, String iconId)
	{
		this.mask = mask;
		this.entityGroup = entityGroup;
		this.targetContext = targetContext;
		this.actionName = actionName;
		this.description = description;
		this.iconId = iconId;
	}
	
	@Override
	public String toString()
	{
		// For example, action "edit" of target "users", with description "Edit", icon "ed" and
		// null mask and group, gives: edit of users (Edit, icon ed) for entities of *. A null mask
		// prints as *, and a null target or group drops that part.
		return actionName + (targetContext != null ? " of " + targetContext : "") + " (" + description + ", icon " + iconId + ") for entities of " + (mask != null ? mask : "*")
				+ (entityGroup != null ? " in group " + entityGroup : "");
	}
}
