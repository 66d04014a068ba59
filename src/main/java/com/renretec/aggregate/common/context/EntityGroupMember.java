/*
 * Implemented by items that EntityGroupHelper arranges into a tree; the helper reads only
 * getGroup.
 */
package com.renretec.aggregate.common.context;

/**
 * Something shown grouped by its definition group (see EntityGroupHelper).
 */
public interface EntityGroupMember
{
	/**
	 * The "|"-separated group, or null for none.
	 */
	String getGroup();
	
	String getIconId();
}
