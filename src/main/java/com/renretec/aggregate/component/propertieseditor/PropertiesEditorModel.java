/*
 * Holds the settings one properties editor works from. The constructor fixes the group and the
 * dynamic flag, while the other fields can be changed at any time through plain setters with no
 * checks. The variable infos form the only shared state with their own locking: setPropertyInfos
 * replaces them as a whole and getPropertyInfo reads them by variable name, and both lock the same
 * map. No setter reloads anything by itself.
 */
package com.renretec.aggregate.component.propertieseditor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.expression.ReferenceResolver;

/**
 * What a properties editor edits: the main context, the slave contexts that take the same edits,
 * the variable group shown, the caller the variables are read and written as, and whether edits are
 * written to the contexts at once (dynamic) or only when the editor saves.
 */
public class PropertiesEditorModel
{
	/**
	 * Not final, unlike group and dynamic, so setContext can point the same model at another
	 * context.
	 */
	private Context context;
	
	private List<Context> slaves;
	
	/**
	 * Final, so the variable group can't change once the model is built; showing another group
	 * needs a new model.
	 */
	private final String group;
	
	private final boolean dynamic;
	
	private CallerController callerController;
	private ContextManager contextManager;
	private Context defaultContext;
	private Map<String, ReferenceResolver> referenceResolvers;
	private boolean statusesShown;
	private boolean instantTableSaving;
	private String helpId;
	private String helpText;
	/**
	 * LinkedHashMap keeps the infos in the order of the list passed to setPropertyInfos. The field
	 * is final, so every reader and writer locks the same object.
	 */
	private final Map<String, ClientPropertyInfo> propertyInfos = new LinkedHashMap<String, ClientPropertyInfo>();
	
	public PropertiesEditorModel(Context context, List<Context> slaves, String group, boolean dynamic)
	{
		this.context = context;
		this.slaves = slaves;
		this.group = group;
		this.dynamic = dynamic;
	}
	
	public Context getContext()
	{
		return context;
	}
	
	/**
	 * Contexts that get every written variable they also define, or null.
	 */
	public List<Context> getSlaves()
	{
		return slaves;
	}
	
	/**
	 * Group of the variables shown (with its subgroups), or null for all visible variables.
	 */
	public String getGroup()
	{
		return group;
	}
	
	/**
	 * Whether each edit is written to the contexts as soon as it is made.
	 */
	public boolean isDynamic()
	{
		return dynamic;
	}
	
	public CallerController getCallerController()
	{
		return callerController;
	}
	
	/**
	 * Caller the variables are read and written as; null reads and writes without permission
	 * checks.
	 */
	public void setCallerController(CallerController callerController)
	{
		this.callerController = callerController;
	}
	
	/**
	 * Switches the editor to another main context; load() shows it.
	 */
	public void setContext(Context context)
	{
		this.context = context;
	}
	
	public void setSlaves(List<Context> slaves)
	{
		this.slaves = slaves;
	}
	
	/**
	 * Context tree that expressions typed into the editor refer to.
	 */
	public ContextManager getContextManager()
	{
		return contextManager;
	}
	
	public void setContextManager(ContextManager contextManager)
	{
		this.contextManager = contextManager;
	}
	
	/**
	 * Context that relative references typed into the editor are resolved against.
	 */
	public Context getDefaultContext()
	{
		return defaultContext;
	}
	
	public void setDefaultContext(Context defaultContext)
	{
		this.defaultContext = defaultContext;
	}
	
	public Map<String, ReferenceResolver> getReferenceResolvers()
	{
		return referenceResolvers;
	}
	
	public void setReferenceResolvers(Map<String, ReferenceResolver> referenceResolvers)
	{
		this.referenceResolvers = referenceResolvers;
	}
	
	/**
	 * Whether each variable's title shows its status (bound, empty) next to its name.
	 */
	public boolean isStatusesShown()
	{
		return statusesShown;
	}
	
	public void setStatusesShown(boolean statusesShown)
	{
		this.statusesShown = statusesShown;
	}
	
	/**
	 * Whether a variable's table is written as soon as one of its cells is edited, even in an
	 * editor that is not dynamic.
	 */
	public boolean isInstantTableSaving()
	{
		return instantTableSaving;
	}
	
	public void setInstantTableSaving(boolean instantTableSaving)
	{
		this.instantTableSaving = instantTableSaving;
	}
	
	public String getHelpId()
	{
		return helpId;
	}
	
	public void setHelpId(String helpId)
	{
		this.helpId = helpId;
	}
	
	public String getHelpText()
	{
		return helpText;
	}
	
	public void setHelpText(String helpText)
	{
		this.helpText = helpText;
	}
	
	/**
	 * What the editor shows of the variable with the name, or null if it shows no such variable.
	 */
	public ClientPropertyInfo getPropertyInfo(String name)
	{
		// The lock keeps a lookup from running while setPropertyInfos is partway through clearing
		// or refilling the map.
		synchronized (propertyInfos)
		{
			return propertyInfos.get(name);
		}
	}
	
	/**
	 * Package-private, so only code in this package can replace the infos. An empty list leaves
	 * the map empty. A null list still clears the map and then throws NullPointerException at the
	 * loop.
	 */
	void setPropertyInfos(List<ClientPropertyInfo> infos)
	{
		synchronized (propertyInfos)
		{
			// Clearing first means variables that are missing from the new list are no longer
			// found.
			propertyInfos.clear();
			for (ClientPropertyInfo info : infos)
			{
				// The key is the definition's name, so a repeated name keeps the last info in the
				// first position. For example, infos named a, b and a leave the second a and then
				// b.
				propertyInfos.put(info.getVariableDefinition().getName(), info);
			}
		}
	}
}
