/*
 * Keeps permission entries in insertion order, which matters because checkers let the first
 * covering entry decide. The parsing constructors split the text on commas, trim each entry, skip
 * empty ones and split the rest at its last colon into mask and level. toString joins the entries
 * back with the same separators.
 */
package com.renretec.aggregate.common.security;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.renretec.aggregate.common.Cres;

/**
 * An ordered list of permission entries. The text form is a comma-separated list of "mask:level"
 * entries; an entry without a colon is a bare level that covers every context
 * (e.g. "manager" or "users.test:manager,users:,*:manager"). An empty list requires, and grants,
 * nothing.
 */
public class Permissions implements Iterable<Permission>
{
	static final String ENTRY_SEPARATOR = ",";
	static final String LEVEL_SEPARATOR = ":";
	
	private final List<Permission> permissions = new ArrayList<Permission>();
	
	public Permissions()
	{
	}
	
	/**
	 * Parses the text form.
	 */
	public Permissions(String data)
	{
		this(data, null);
	}
	
	/**
	 * Parses the text form; every level must be valid for the given checker.
	 * 
	 * @throws IllegalArgumentException
	 *           if a level is not one the checker knows
	 */
	public Permissions(String data, PermissionChecker checker)
	{
		// Null, empty or blank text gives an empty list.
		if (data == null || data.trim().length() == 0)
		{
			return;
		}
		
		for (String entry : data.split(ENTRY_SEPARATOR))
		{
			entry = entry.trim();
			
			if (entry.length() == 0)
			{
				continue;
			}
			
			// Splitting at the last colon means "a:b:manager" has mask "a:b", "users:" has mask
			// "users" with level "", and ":manager" has an empty mask.
			int pos = entry.lastIndexOf(LEVEL_SEPARATOR);
			
			String context = pos != -1 ? entry.substring(0, pos).trim() : null;
			String level = pos != -1 ? entry.substring(pos + 1).trim() : entry;
			
			// With no checker, any level is accepted. With one, the first unknown level aborts the
			// whole parse.
			if (checker != null && !checker.isValid(level))
			{
				throw new IllegalArgumentException(MessageFormat.format(Cres.get().getString("secInvalidPermLevel"), level));
			}
			
			permissions.add(new Permission(context, level));
		}
	}
	
	/**
	 * Appended without validation or duplicate checks, so the new entry loses to any earlier entry
	 * covering the same path.
	 */
	public void add(Permission permission)
	{
		permissions.add(permission);
	}
	
	public int size()
	{
		return permissions.size();
	}
	
	@Override
	public Iterator<Permission> iterator()
	{
		return permissions.iterator();
	}
	
	/**
	 * The text form accepted by the parsing constructors.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		for (Permission p : permissions)
		{
			if (sb.length() > 0)
			{
				sb.append(ENTRY_SEPARATOR);
			}
			sb.append(p.toString());
		}
		
		return sb.toString();
	}
}
