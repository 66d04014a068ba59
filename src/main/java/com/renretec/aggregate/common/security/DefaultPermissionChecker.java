/*
 * Evaluates Permissions lists against level names that the subclass ranks in order. getLevel scans
 * entries in order and returns the level of the first entry whose mask covers the path. has and
 * canActivate compare that level with each required one by position in the level list. canSee
 * instead looks for a non-empty grant strictly below a path that no earlier entry already covers.
 * Subclasses change matching by overriding covers and getGrantedPaths, which receive the
 * ContextManager that this class itself ignores.
 */
package com.renretec.aggregate.common.security;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;

/**
 * Checks permissions over an ordered list of levels, the first one being "" (no permission). A
 * higher level covers every lower one. A mask covers its own path and everything below it, "*"
 * standing for any one name; the mask "*" alone covers every context, the root "" included.
 * Entries are tried in order and the first one covering a path decides the level there.
 */
public abstract class DefaultPermissionChecker implements PermissionChecker
{
	private static final String ROOT = "";
	private static final String NAME_SEPARATOR = ".";
	private static final String ANY_NAME = "*";
	
	/**
	 * A level's rank is its index here.
	 */
	private final List<String> levels = new ArrayList<String>();
	private final Map<Object, String> descriptions = new LinkedHashMap<Object, String>();
	
	/**
	 * @param levels
	 *          levels in ascending order, each with its description; the first must be ""
	 */
	protected DefaultPermissionChecker(Map<String, String> levels)
	{
		// Ranks follow the iteration order of the given map, so it needs a defined order such as a
		// LinkedHashMap's.
		this.levels.addAll(levels.keySet());
		this.descriptions.putAll(levels);
	}
	
	/**
	 * Permissions that require nothing: met by every caller, even one that is not logged in.
	 */
	public static Permissions getNullPermissions()
	{
		// A new empty list on every call; has loops over no entries with it and returns true.
		return new Permissions();
	}
	
	@Override
	public boolean has(CallerController caller, Permissions required, Context accessed)
	{
		// No caller, nothing required, or checking switched off for the caller all allow access.
		if (caller == null || required == null || !caller.isPermissionCheckingEnabled())
		{
			return true;
		}
		
		Permissions own = caller.getPermissions();
		
		ContextManager cm = accessed != null ? accessed.getContextManager() : null;
		// Without an accessed context, unmasked requirements are checked at the root and no
		// ContextManager is passed on.
		String accessedPath = accessed != null ? accessed.getPath() : ROOT;
		
		for (Permission req : required)
		{
			// Example with the server levels: own "users.a:manager", required "operator" on
			// users.a.d. The first entry covers the path with manager, rank 3, which is at least
			// operator, rank 2, so access is allowed.
			String path = req.getContext() != null ? req.getContext() : accessedPath;
			
			if (!isCovered(getLevel(own, path, cm), req.getLevel()))
			{
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public String getLevel(Permissions permissions, String path, ContextManager cm)
	{
		if (permissions != null)
		{
			for (Permission p : permissions)
			{
				if (covers(p, path, cm))
				{
					// The first match wins even if a later entry grants more: with
					// "users:,*:manager", path users.x gets "" from the first entry.
					return p.getLevel() != null ? p.getLevel() : "";
				}
			}
		}
		
		return "";
	}
	
	@Override
	public boolean canSee(Permissions permissions, String path, ContextManager cm)
	{
		if (permissions == null)
		{
			return false;
		}
		
		// Copied into a list so that isShadowed can look at the entries before position i.
		List<Permission> entries = new ArrayList<Permission>();
		for (Permission p : permissions)
		{
			entries.add(p);
		}
		
		for (int i = 0; i < entries.size(); i++)
		{
			Permission p = entries.get(i);
			
			// Entries granting nothing never make a path visible, but they still shadow later
			// entries in isShadowed.
			if (p.getLevel() == null || p.getLevel().length() == 0)
			{
				continue;
			}
			
			for (String granted : getGrantedPaths(p, cm))
			{
				// Example: "users.a:manager" makes users visible, because users.a lies below it.
				// With "users:,users.a:manager" the first entry already covers users.a, so users
				// stays hidden. Unmasked entries name no paths and never count here.
				if (isBelow(granted, path) && !isShadowed(entries, i, granted, cm))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	public String canActivate(Permissions has, Permissions wanted, ContextManager cm)
	{
		for (Permission w : wanted)
		{
			// The wanted mask itself is looked up as a path, and an unmasked wanted entry is
			// checked at the root. For example, holding "users:admin" allows "users.*:operator"
			// but not a bare "operator".
			String held = getLevel(has, w.getContext() != null ? w.getContext() : ROOT, cm);
			
			if (!isCovered(held, w.getLevel()))
			{
				return MessageFormat.format(Cres.get().getString("secCantActivate"), w.toString(), held);
			}
		}
		
		return null;
	}
	
	@Override
	public Map<Object, String> getPermissionLevels()
	{
		return new LinkedHashMap<Object, String>(descriptions);
	}
	
	@Override
	public boolean isValid(String level)
	{
		return level != null && levels.contains(level);
	}
	
	/**
	 * Tells whether the entry covers a path (or a mask: a "*" there is only covered by a "*").
	 */
	protected boolean covers(Permission permission, String path, ContextManager cm)
	{
		String mask = permission.getContext();
		
		if (mask == null || mask.equals(ANY_NAME))
		{
			return true;
		}
		
		String[] m = split(mask);
		String[] p = split(path);
		
		// A mask longer than the path never covers it. "users.*" covers users.x and users.x.y but
		// not users. An empty mask splits into no names and covers every path.
		if (m.length > p.length)
		{
			return false;
		}
		
		return prefixMatches(m, p);
	}
	
	/**
	 * The paths (or masks) where an entry grants its level, as far as they are named; an entry
	 * without a mask names none.
	 */
	protected List<String> getGrantedPaths(Permission permission, ContextManager cm)
	{
		return permission.getContext() != null ? Collections.singletonList(permission.getContext()) : Collections.<String> emptyList();
	}
	
	/**
	 * Tells whether a path is the given ancestor path or lies below it.
	 */
	protected static boolean isSameOrBelow(String path, String ancestor)
	{
		// An empty ancestor contains every path; the separator check keeps users.ab from counting
		// as below users.a.
		return ancestor.length() == 0 || path.equals(ancestor) || path.startsWith(ancestor + NAME_SEPARATOR);
	}
	
	private boolean isCovered(String held, String needed)
	{
		if (needed == null || needed.length() == 0)
		{
			return true;
		}
		
		// A needed level the checker does not know is never met; an unknown held level ranks -1
		// and meets only "".
		int neededIndex = levels.indexOf(needed);
		
		return neededIndex != -1 && levels.indexOf(held) >= neededIndex;
	}
	
	/**
	 * Tells whether a granted path or mask lies strictly below the path.
	 */
	private static boolean isBelow(String granted, String path)
	{
		String[] g = split(granted);
		String[] p = split(path);
		
		// The granted path must be strictly longer, so a grant on the path itself does not count.
		return g.length > p.length && prefixMatches(g, p);
	}
	
	/**
	 * Compares the first names of both, up to the length of the shorter one; a "*" in the first
	 * matches any name.
	 */
	private static boolean prefixMatches(String[] masks, String[] names)
	{
		int length = Math.min(masks.length, names.length);
		
		for (int i = 0; i < length; i++)
		{
			if (!masks[i].equals(ANY_NAME) && !masks[i].equals(names[i]))
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * True when an entry before index already covers the path, in which case that earlier entry
	 * decides the level there.
	 */
	private boolean isShadowed(List<Permission> entries, int index, String path, ContextManager cm)
	{
		for (int i = 0; i < index; i++)
		{
			if (covers(entries.get(i), path, cm))
			{
				return true;
			}
		}
		
		return false;
	}
	
	private static String[] split(String path)
	{
		// The root gives no names at all. The separator is escaped because split takes a regular
		// expression, in which "." matches any character.
		return path.length() == 0 ? new String[0] : path.split("\\" + NAME_SEPARATOR);
	}
}
