/*
 * Holds the declaration of one action: a fixed name, display and behaviour settings changed
 * through setters, and a copy-on-write list of parameter commands. Callers configure an instance,
 * sort instances with compareTo, and call instantiate once per run to get a fresh Action. Setters
 * store values and references as given, without checks.
 */
package com.renretec.aggregate.common.action;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.renretec.aggregate.common.security.Permissions;

/**
 * Declares an action of a context: an operation offered to the user (menus, default action on
 * double click, drop targets) that runs on the server as a dialogue of commands with the client.
 * Besides its name (unique within the context) it has display data (description, group, icon,
 * help, shortcut), the permissions needed to run it (the context's own when null), its position
 * (index: higher first), the default, hidden and enabled flags, the kinds of resources that may be
 * dropped onto its context to start it, an execution group and the commands that may be sent to
 * ask for its parameters. Each run is carried out by a new Action made by instantiate.
 */
public abstract class ActionDefinition implements Comparable<ActionDefinition>
{
	/**
	 * Fixed at construction; compareTo falls back on it when indexes tie, and toString shows it.
	 */
	private final String name;
	
	private String description;
	
	private String group;
	
	private String icon;
	
	private String help;
	
	private String helpId;
	
	private KeyStroke accelerator;
	
	private Permissions permissions;
	
	/**
	 * Starts at 0, so actions never given an index sort among themselves by name alone.
	 */
	private int index;
	
	private boolean defaultAction;
	
	private boolean hidden;
	
	/**
	 * Actions start enabled and stay so until setEnabled(false); the other flags start false.
	 */
	private boolean enabled = true;
	
	/**
	 * Kept as passed, not copied, so a caller's later changes to the list show through; null until
	 * set.
	 */
	private List<ResourceMask> dropSources;
	
	private GroupIdentifier executionGroup;
	
	/**
	 * A copy-on-write list, so registering a command while another thread iterates getCommands
	 * does not fail, and each iteration sees the commands present when it began.
	 */
	private final List<ActionCommand> commands = new CopyOnWriteArrayList<ActionCommand>();
	
	protected ActionDefinition(String name, String description)
	{
		this.name = name;
		this.description = description;
	}
	
	/**
	 * A new, not yet started action carrying out this definition.
	 */
	public abstract Action instantiate();
	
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
	
	/**
	 * Icon ID, null for the default action icon.
	 */
	public String getIcon()
	{
		return icon;
	}
	
	public void setIcon(String icon)
	{
		this.icon = icon;
	}
	
	public String getHelp()
	{
		return help;
	}
	
	public void setHelp(String help)
	{
		this.help = help;
	}
	
	/**
	 * ID of the help topic shown for the action.
	 */
	public void setHelpId(String helpId)
	{
		this.helpId = helpId;
	}
	
	public void setAccelerator(KeyStroke accelerator)
	{
		this.accelerator = accelerator;
	}
	
	/**
	 * Permissions needed to see and run the action; null for those of the defining context.
	 */
	public Permissions getPermissions()
	{
		return permissions;
	}
	
	public void setPermissions(Permissions permissions)
	{
		this.permissions = permissions;
	}
	
	/**
	 * Actions of a higher index come first (see compareTo); 0 by default.
	 */
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	/**
	 * The default action of a context is run when the context is activated (double click); when
	 * several are marked, the last one counts.
	 */
	public boolean isDefault()
	{
		return defaultAction;
	}
	
	public void setDefault(boolean defaultAction)
	{
		this.defaultAction = defaultAction;
	}
	
	public boolean isHidden()
	{
		return hidden;
	}
	
	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	/**
	 * Kinds of resources whose drop onto the defining context starts the action with them.
	 */
	public void setDropSources(List<ResourceMask> dropSources)
	{
		this.dropSources = dropSources;
	}
	
	/**
	 * Actions of one execution group are offered as one; null when the action stands alone (it is
	 * then told apart by its name).
	 */
	public GroupIdentifier getExecutionGroup()
	{
		return executionGroup;
	}
	
	/**
	 * Puts the action into the execution group named by the given ID (e.g. the path of the context
	 * the group belongs to); null for none.
	 */
	public void setExecutionGroup(String groupId)
	{
		// Two definitions given the same string hold equal GroupIdentifier values, which joins
		// them into one group. A null ID clears the group here instead of reaching the
		// GroupIdentifier constructor, which would throw.
		this.executionGroup = groupId != null ? new GroupIdentifier(groupId) : null;
	}
	
	/**
	 * Registers a command the action may send to ask for one of its parameters (its type names the
	 * parameter, its table holds the default value).
	 */
	public void registerCommand(ActionCommand command)
	{
		commands.add(command);
	}
	
	/**
	 * The registered commands, in the order of registration.
	 */
	public List<ActionCommand> getCommands()
	{
		// A read-only view, not a copy: callers cannot add through it, but commands registered
		// later still appear in it.
		return Collections.unmodifiableList(commands);
	}
	
	/**
	 * Higher index first, then by name.
	 */
	@Override
	public int compareTo(ActionDefinition other)
	{
		if (index != other.index)
		{
			// Compares rather than subtracts, so extreme indexes cannot overflow. For example,
			// index 5 against index 2 gives -1, which places the index 5 action first.
			return index > other.index ? -1 : 1;
		}
		
		// String.valueOf turns a null name into the text "null" instead of throwing, so actions
		// with equal indexes always get an order; for example, "copy" sorts before "delete".
		return String.valueOf(name).compareTo(String.valueOf(other.name));
	}
	
	@Override
	public String toString()
	{
		// Description "Edit" with name "edit" gives 'Edit' (edit); without a description the
		// result is just 'edit'.
		return description != null ? "'" + description + "' (" + name + ")" : "'" + name + "'";
	}
}
