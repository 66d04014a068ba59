/*
 * Supplies a fixed six-level ranking with descriptions looked up by key, and adds one kind of mask
 * to the default matching. When a mask ends in ".*", has no other "*", and its prefix resolves
 * through the ContextManager to a GroupContext, covers and getGrantedPaths use the group's member
 * paths instead of the mask. Otherwise, and whenever no ContextManager is passed, the default
 * dotted-mask rules apply. The factory methods return single bare-level lists that cover every
 * context.
 */
package com.renretec.aggregate.common.security;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.server.GroupContext;

/**
 * The server's permission checker. Levels, lowest first: "" (none), observer, operator, manager,
 * engineer, admin. A mask "group.*" whose "group" is a group context stands for the group's
 * members instead (and everything below them), wherever they are in the tree; it does not cover
 * the group context itself.
 */
public class ServerPermissionChecker extends DefaultPermissionChecker
{
	private static final String NONE = "";
	private static final String OBSERVER = "observer";
	private static final String OPERATOR = "operator";
	private static final String MANAGER = "manager";
	private static final String ENGINEER = "engineer";
	private static final String ADMIN = "admin";
	
	private static final String MEMBERS_SUFFIX = ".*";
	
	public ServerPermissionChecker()
	{
		// Ranks follow the insertion order of the LinkedHashMap built below, "" lowest and admin
		// highest.
		super(createLevels());
	}
	
	private static Map<String, String> createLevels()
	{
		Map<String, String> levels = new LinkedHashMap<String, String>();
		levels.put(NONE, Cres.get().getString("secNoPerms"));
		levels.put(OBSERVER, Cres.get().getString("secObserverPerms"));
		levels.put(OPERATOR, Cres.get().getString("secOperatorPerms"));
		levels.put(MANAGER, Cres.get().getString("secManagerPerms"));
		levels.put(ENGINEER, Cres.get().getString("secEngineerPerms"));
		levels.put(ADMIN, Cres.get().getString("secAdminPerms"));
		return levels;
	}
	
	public static Permissions getObserverPermissions()
	{
		// Parsed without a checker, so the level is not validated; being unmasked, the entry
		// applies everywhere.
		return new Permissions(OBSERVER);
	}
	
	public static Permissions getOperatorPermissions()
	{
		return new Permissions(OPERATOR);
	}
	
	public static Permissions getManagerPermissions()
	{
		return new Permissions(MANAGER);
	}
	
	public static Permissions getEngineerPermissions()
	{
		return new Permissions(ENGINEER);
	}
	
	public static Permissions getAdminPermissions()
	{
		return new Permissions(ADMIN);
	}
	
	@Override
	protected boolean covers(Permission permission, String path, ContextManager cm)
	{
		GroupContext group = getMembersGroup(permission, cm);
		
		if (group == null)
		{
			return super.covers(permission, path, cm);
		}
		
		// Each member is cast to a path string; the entry covers a member path and everything
		// below it.
		for (Object member : group.getMembers(true))
		{
			if (isSameOrBelow(path, (String) member))
			{
				return true;
			}
		}
		
		// When no member matches, the default mask rule is not consulted, so the group's own
		// children are not covered unless they are members.
		return false;
	}
	
	@Override
	protected List<String> getGrantedPaths(Permission permission, ContextManager cm)
	{
		GroupContext group = getMembersGroup(permission, cm);
		
		if (group == null)
		{
			return super.getGrantedPaths(permission, cm);
		}
		
		List<String> paths = new ArrayList<String>();
		
		for (Object member : group.getMembers(true))
		{
			paths.add((String) member);
		}
		
		return paths;
	}
	
	/**
	 * The group context whose members a "group.*" entry names, or null if the entry is not of that
	 * kind.
	 */
	private GroupContext getMembersGroup(Permission permission, ContextManager cm)
	{
		String mask = permission.getContext();
		
		if (cm == null || mask == null || !mask.endsWith(MEMBERS_SUFFIX))
		{
			return null;
		}
		
		// For example, "groups.g1.*" gives the group path "groups.g1".
		String groupPath = mask.substring(0, mask.length() - MEMBERS_SUFFIX.length());
		
		// A prefix with a wildcard, such as in "*.*", names no single group, so default matching
		// applies.
		if (groupPath.contains("*"))
		{
			return null;
		}
		
		// Looked up with the ContextManager's own caller controller; if the result is not a
		// GroupContext, or there is none, the mask is treated as an ordinary one.
		Object con = cm.get(groupPath, cm.getCallerController());
		
		return con instanceof GroupContext ? (GroupContext) con : null;
	}
}
