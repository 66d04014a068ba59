/*
 * Static helpers that build and parse the dotted strings the context tree uses. Every path builder
 * goes through createName, which drops null and empty parts, so each per-user path is
 * users.<username> followed by fixed container names. Mask helpers split on the name separator and
 * compare one name at a time, and expandMaskToContexts walks the live tree level by level through
 * a ContextManager. Type and group helpers look only at the first separator, so a base type or
 * base group is the text before it.
 */
package com.renretec.aggregate.common.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import com.renretec.aggregate.common.action.ActionDefinition;

/**
 * Helpers for context paths, masks, types and definition groups.
 * <ul>
 * <li>A path joins context names with "."; the root's name "" is not part of it.</li>
 * <li>A mask is a path where "*" stands for any one name ("users.*.devices.*").</li>
 * <li>A type is a base type, optionally followed by "." and a subtype ("device", "device.virtual");
 * a derived type starts with its base type.</li>
 * <li>A group is a "|"-separated list whose first element is the base group ("remote|WMI").</li>
 * </ul>
 */
public final class ContextUtils
{
	/**
	 * Package-private and shared with other classes of this package; paths and types both use ".",
	 * held in two separate constants.
	 */
	static final String CONTEXT_NAME_SEPARATOR = ".";
	
	private static final String CONTEXT_MASK_ANY = "*";
	
	private static final String CONTEXT_TYPE_SEPARATOR = ".";
	
	public static final String GROUP_DEFAULT = "default";
	
	private static final String CONTEXT_CLASS_SUFFIX = "Context";
	
	/**
	 * One or more word characters: ASCII letters, digits and underscore, since no Unicode flag is
	 * set; it validates both mask names and type names.
	 */
	private static final Pattern NAME = Pattern.compile("\\w+");
	
	/**
	 * Fixed names under the root and under users.<username>; the builders below chain them, so
	 * deviceContextPath("admin", "d1") gives "users.admin.devices.d1".
	 */
	private static final String CTX_USERS = "users";
	private static final String CTX_DEVICES = "devices";
	private static final String CTX_DEVGROUPS = "devgroups";
	private static final String CTX_DEVICE_SERVERS = "deviceservers";
	private static final String CTX_ALERTS = "alerts";
	private static final String CTX_TRACKERS = "trackers";
	private static final String CTX_DASHBOARDS = "dashboards";
	private static final String CTX_WIDGETS = "widgets";
	private static final String CTX_REPORTS = "reports";
	private static final String CTX_COMPLIANCE_POLICIES = "compliance_policies";
	private static final String CTX_AUTORUN = "autorun";
	private static final String CTX_QUERIES = "queries";
	private static final String CTX_SCRIPTS = "scripts";
	private static final String CTX_FILTERS = "filters";
	private static final String CTX_FAVOURITES = "favourites";
	private static final String CTX_JOBS = "jobs";
	private static final String CTX_COMMON = "common";
	private static final String CTX_PLUGINS = "plugins";
	
	private static final String GROUPS_CONTEXT_SUFFIX = "_groups";
	
	/**
	 * Private so the class, which holds only static members, cannot be instantiated.
	 */
	private ContextUtils()
	{
	}
	
	// Paths
	
	/**
	 * Joins the non-empty parts with ".": createName("", "child") is "child".
	 */
	public static String createName(String... parts)
	{
		StringBuilder sb = new StringBuilder();
		
		for (String part : parts)
		{
			// Null and empty parts are skipped, so userContextPath(null) gives just "users", and a
			// root path "" adds nothing in front of a child name.
			if (part == null || part.length() == 0)
			{
				continue;
			}
			
			// The separator goes only between kept parts, so createName("a", null, "b") is "a.b"
			// with no doubled dot.
			if (sb.length() > 0)
			{
				sb.append(CONTEXT_NAME_SEPARATOR);
			}
			
			sb.append(part);
		}
		
		return sb.toString();
	}
	
	public static String userContextPath(String username)
	{
		return createName(CTX_USERS, username);
	}
	
	public static String devicesContextPath(String username)
	{
		return createName(userContextPath(username), CTX_DEVICES);
	}
	
	public static String deviceContextPath(String username, String device)
	{
		return createName(devicesContextPath(username), device);
	}
	
	public static String deviceGroupsContextPath(String username)
	{
		return createName(userContextPath(username), CTX_DEVGROUPS);
	}
	
	public static String deviceServersContextPath(String username)
	{
		return createName(userContextPath(username), CTX_DEVICE_SERVERS);
	}
	
	public static String alertsContextPath(String username)
	{
		return createName(userContextPath(username), CTX_ALERTS);
	}
	
	public static String alertContextPath(String username, String alert)
	{
		return createName(alertsContextPath(username), alert);
	}
	
	public static String trackersContextPath(String username)
	{
		return createName(userContextPath(username), CTX_TRACKERS);
	}
	
	public static String dashboardsContextPath(String username)
	{
		return createName(userContextPath(username), CTX_DASHBOARDS);
	}
	
	public static String dashboardContextPath(String username, String dashboard)
	{
		return createName(dashboardsContextPath(username), dashboard);
	}
	
	public static String widgetsContextPath(String username)
	{
		return createName(userContextPath(username), CTX_WIDGETS);
	}
	
	public static String widgetContextPath(String username, String widget)
	{
		return createName(widgetsContextPath(username), widget);
	}
	
	public static String reportsContextPath(String username)
	{
		return createName(userContextPath(username), CTX_REPORTS);
	}
	
	public static String reportContextPath(String username, String report)
	{
		return createName(reportsContextPath(username), report);
	}
	
	public static String compliancePoliciesContextPath(String username)
	{
		return createName(userContextPath(username), CTX_COMPLIANCE_POLICIES);
	}
	
	public static String autorunActionsContextPath(String username)
	{
		return createName(userContextPath(username), CTX_AUTORUN);
	}
	
	/**
	 * Full path of an autorun action context.
	 */
	public static String autorunActionContextName(String username, String action)
	{
		return createName(autorunActionsContextPath(username), action);
	}
	
	public static String queriesContextPath(String username)
	{
		return createName(userContextPath(username), CTX_QUERIES);
	}
	
	public static String queryContextPath(String username, String query)
	{
		return createName(queriesContextPath(username), query);
	}
	
	public static String scriptsContextPath(String username)
	{
		return createName(userContextPath(username), CTX_SCRIPTS);
	}
	
	public static String scriptContextPath(String username, String script)
	{
		return createName(scriptsContextPath(username), script);
	}
	
	public static String eventFiltersContextPath(String username)
	{
		return createName(userContextPath(username), CTX_FILTERS);
	}
	
	public static String eventFilterContextPath(String username, String filter)
	{
		return createName(eventFiltersContextPath(username), filter);
	}
	
	public static String favouritesContextPath(String username)
	{
		return createName(userContextPath(username), CTX_FAVOURITES);
	}
	
	public static String jobsContextPath(String username)
	{
		return createName(userContextPath(username), CTX_JOBS);
	}
	
	public static String commonDataContextPath(String username)
	{
		return createName(userContextPath(username), CTX_COMMON);
	}
	
	public static String commonTableContextPath(String username, String table)
	{
		return createName(commonDataContextPath(username), table);
	}
	
	public static String pluginsUserConfigContextPath(String username)
	{
		return createName(userContextPath(username), CTX_PLUGINS);
	}
	
	/**
	 * A plugin ID made a single context name: its dots become underscores.
	 */
	public static String pluginIdToContextName(String pluginId)
	{
		// Throws NullPointerException for a null ID; "a.b.c" becomes "a_b_c", so the ID fits in
		// one path name instead of three levels.
		return pluginId.replace(CONTEXT_NAME_SEPARATOR, "_");
	}
	
	public static String pluginGlobalConfigContextPath(String pluginId)
	{
		// For plugin "a.b" this is "plugins.a_b", a direct child of the top-level plugins context
		// rather than of a user.
		return createName(CTX_PLUGINS, pluginIdToContextName(pluginId));
	}
	
	/**
	 * Name of the sibling that holds the groups of a container ("devices" gives
	 * "devices_groups").
	 */
	public static String groupsContextName(String containerName)
	{
		return containerName + GROUPS_CONTEXT_SUFFIX;
	}
	
	public static String groupsContextPath(String username, String containerName)
	{
		// groupsContextPath("admin", "devices") gives "users.admin.devices_groups", a sibling of
		// the container rather than its child.
		return createName(userContextPath(username), groupsContextName(containerName));
	}
	
	// Masks
	
	public static boolean isMask(String name)
	{
		// Any "*" makes the string a mask, even inside a name such as "dev*", which
		// isValidContextMask then rejects.
		return name != null && name.contains(CONTEXT_MASK_ANY);
	}
	
	/**
	 * A mask is valid when each of its names is a valid context name or "*"; "" (the root) is
	 * valid.
	 */
	public static boolean isValidContextMask(String mask)
	{
		if (mask == null)
		{
			return false;
		}
		
		if (mask.length() == 0)
		{
			return true;
		}
		
		// split keeps empty names, so "a..b" or a trailing "." yields an empty part that fails
		// NAME and makes the mask invalid.
		for (String part : split(mask))
		{
			// Only a whole name may be "*"; a partial wildcard fails the NAME pattern.
			if (!part.equals(CONTEXT_MASK_ANY) && !NAME.matcher(part).matches())
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * True when the path has as many names as the mask and each equals the mask's name at that
	 * place or that name is "*".
	 */
	public static boolean matchesToMask(String mask, String path)
	{
		if (mask == null || path == null)
		{
			return false;
		}
		
		// Equal strings match at once; this is the only way "" (the root) can match.
		if (mask.equals(path))
		{
			return true;
		}
		
		// Without this check "*" would match the root, because "" splits into one empty name,
		// which "*" would accept.
		if (mask.length() == 0 || path.length() == 0)
		{
			return false;
		}
		
		String[] maskParts = split(mask);
		String[] pathParts = split(path);
		
		// "*" matches exactly one name, never several: "users.*" does not match
		// "users.admin.devices", two names against three.
		if (maskParts.length != pathParts.length)
		{
			return false;
		}
		
		// Example: "users.*.devices.*" against "users.admin.devices.d1" matches, since the second
		// and fourth names are "*" and the others are equal.
		for (int i = 0; i < maskParts.length; i++)
		{
			if (!maskParts[i].equals(CONTEXT_MASK_ANY) && !maskParts[i].equals(pathParts[i]))
			{
				return false;
			}
		}
		
		return true;
	}
	
	public static List<Context> expandMaskToContexts(String mask, ContextManager contextManager)
	{
		return expandMaskToContexts(mask, contextManager, null);
	}
	
	public static List<Context> expandMaskToContexts(String mask, ContextManager contextManager, CallerController caller)
	{
		return expandMaskToContexts(mask, contextManager, caller, false);
	}
	
	/**
	 * The contexts the caller can see whose paths match the mask. A "*" expands to the children of
	 * the contexts found so far, or to their visible children when useVisibleChildren is set; a
	 * name selects that child.
	 */
	public static List<Context> expandMaskToContexts(String mask, ContextManager contextManager, CallerController caller, boolean useVisibleChildren)
	{
		if (mask == null || contextManager == null)
		{
			return Collections.emptyList();
		}
		
		// A plain path needs one lookup and gives a list of zero or one context.
		if (!isMask(mask))
		{
			Context con = contextManager.get(mask, caller);
			
			return con != null ? Collections.singletonList(con) : Collections.<Context> emptyList();
		}
		
		// The walk starts at the root, fetched with path "" under the same caller, so a caller
		// that cannot see the root gets nothing.
		Context root = contextManager.get("", caller);
		
		if (root == null)
		{
			return Collections.emptyList();
		}
		
		// LinkedHashSet keeps the order in which contexts were found and drops a context reached
		// twice.
		Set<Context> current = new LinkedHashSet<Context>();
		current.add(root);
		
		for (String part : split(mask))
		{
			Set<Context> next = new LinkedHashSet<Context>();
			
			for (Context con : current)
			{
				if (part.equals(CONTEXT_MASK_ANY))
				{
					List<Context> children = useVisibleChildren ? con.getVisibleChildren(caller) : con.getChildren(caller);
					
					for (Context child : children)
					{
						// Null children are skipped so they never reach the next level.
						if (child != null)
						{
							next.add(child);
						}
					}
				}
				else
				{
					// A fixed name is resolved by its full path through the manager, so the
					// caller's permissions apply here too; for the root, createName drops the
					// empty path and gives just the name.
					Context child = contextManager.get(createName(con.getPath(), part), caller);
					
					if (child != null)
					{
						next.add(child);
					}
				}
			}
			
			// Once a level finds nothing, every later level stays empty and the result is an empty
			// list. Example: "users.*.alerts" goes from the root to {users}, then to each user the
			// caller sees, then to each user's alerts context where present.
			current = next;
		}
		
		return new ArrayList<Context>(current);
	}
	
	public static List<String> expandMaskToPaths(String mask, ContextManager contextManager, CallerController caller, boolean useVisibleChildren)
	{
		List<String> paths = new ArrayList<String>();
		
		// Paths come out in the order in which expandMaskToContexts found the contexts.
		for (Context con : expandMaskToContexts(mask, contextManager, caller, useVisibleChildren))
		{
			paths.add(con.getPath());
		}
		
		return paths;
	}
	
	private static String[] split(String path)
	{
		// Pattern.quote is needed because "." alone is the regex for any character; the limit -1
		// keeps trailing empty names, so "a." gives ["a", ""].
		return path.split(Pattern.quote(CONTEXT_NAME_SEPARATOR), -1);
	}
	
	// Types
	
	/**
	 * Base type of a context class: its simple name without the "Context" suffix, starting in
	 * lower case (DeviceContext gives "device", GroupContext "group").
	 */
	public static String getTypeForClass(Class contextClass)
	{
		String name = contextClass.getSimpleName();
		
		// The suffix is cut only when something remains, so a class named just Context becomes
		// "context" rather than "".
		if (name.endsWith(CONTEXT_CLASS_SUFFIX) && name.length() > CONTEXT_CLASS_SUFFIX.length())
		{
			name = name.substring(0, name.length() - CONTEXT_CLASS_SUFFIX.length());
		}
		
		// An anonymous class has an empty simple name and yields ""; otherwise only the first
		// letter is lowered, so DeviceServerContext gives "deviceServer".
		return name.length() > 0 ? Character.toLowerCase(name.charAt(0)) + name.substring(1) : name;
	}
	
	/**
	 * The type of the class derived by a subtype: createType(DeviceContext.class, "virtual") is
	 * "device.virtual".
	 */
	public static String createType(Class contextClass, String subtype)
	{
		// The subtype is appended as given, without validation.
		return getTypeForClass(contextClass) + CONTEXT_TYPE_SEPARATOR + subtype;
	}
	
	/**
	 * The base part of a type ("device" for "device.virtual"); null for null.
	 */
	public static String getBaseType(String type)
	{
		if (type == null)
		{
			return null;
		}
		
		int pos = type.indexOf(CONTEXT_TYPE_SEPARATOR);
		
		// Cuts at the first ".", so "a.b.c" gives "a"; a type without a "." is its own base.
		return pos != -1 ? type.substring(0, pos) : type;
	}
	
	/**
	 * True when the type is the base type or derived from it.
	 */
	public static boolean isDerivedFrom(String type, String baseType)
	{
		if (type == null || baseType == null)
		{
			return false;
		}
		
		// The separator in the prefix test keeps "devices" from counting as derived from "device",
		// while "device.virtual" does count.
		return type.equals(baseType) || type.startsWith(baseType + CONTEXT_TYPE_SEPARATOR);
	}
	
	/**
	 * A type is one or more names joined by ".".
	 */
	public static boolean isValidContextType(String type)
	{
		if (type == null || type.length() == 0)
		{
			return false;
		}
		
		// The limit -1 keeps empty names, so "device." and ".device" are invalid.
		for (String part : type.split(Pattern.quote(CONTEXT_TYPE_SEPARATOR), -1))
		{
			if (!NAME.matcher(part).matches())
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * True when no types are given, or the type is derived from one of them (a null type then
	 * matches none).
	 */
	public static boolean matchesToType(String type, Collection<String> types)
	{
		if (types == null || types.isEmpty())
		{
			// An empty filter accepts everything, even a null type.
			return true;
		}
		
		for (String cur : types)
		{
			if (isDerivedFrom(type, cur))
			{
				return true;
			}
		}
		
		return false;
	}
	
	// Groups
	
	/**
	 * Joins the non-null parts with "|": createGroup("remote", "WMI") is "remote|WMI".
	 */
	public static String createGroup(String... parts)
	{
		StringBuilder sb = new StringBuilder();
		
		for (String part : parts)
		{
			// Only null parts are skipped, unlike createName, which also skips empty ones.
			if (part == null)
			{
				continue;
			}
			
			if (sb.length() > 0)
			{
				sb.append(AbstractContext.GROUP_SEPARATOR);
			}
			
			sb.append(part);
		}
		
		// When every part is null the result is null.
		return sb.length() > 0 ? sb.toString() : null;
	}
	
	/**
	 * The first element of a group ("remote" for "remote|WMI"); null for null.
	 */
	public static String getBaseGroup(String group)
	{
		if (group == null)
		{
			return null;
		}
		
		int pos = group.indexOf(AbstractContext.GROUP_SEPARATOR);
		
		// Works like getBaseType but on the group separator: "remote|WMI|x" gives "remote".
		return pos != -1 ? group.substring(0, pos) : group;
	}
	
	/**
	 * The action run when the context is activated: of the actions the caller may see, the last
	 * one marked default; null when there is none.
	 */
	public static ActionDefinition getDefaultActionDefinition(Context<?> context, CallerController caller)
	{
		ActionDefinition result = null;
		
		// getActionDefinitions(caller) includes hidden actions, so a hidden action marked default
		// can be returned.
		for (ActionDefinition ad : context.getActionDefinitions(caller))
		{
			if (ad.isDefault())
			{
				result = ad;
			}
		}
		
		return result;
	}
	
	/**
	 * The group an action made from a function is shown in: the function's group without its base
	 * group ("remote|WMI" gives "WMI"); null when only a base group is left.
	 */
	public static String getVisualGroup(String group)
	{
		if (group == null)
		{
			return null;
		}
		
		int pos = group.indexOf(AbstractContext.GROUP_SEPARATOR);
		
		// Everything after the first separator is kept, so "remote|WMI|x" gives "WMI|x"; adding
		// the separator's length lets the separator be more than one character.
		return pos != -1 ? group.substring(pos + AbstractContext.GROUP_SEPARATOR.length()) : null;
	}
}
