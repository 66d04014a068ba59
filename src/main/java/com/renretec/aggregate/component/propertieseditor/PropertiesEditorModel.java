package com.renretec.aggregate.component.propertieseditor;

import java.util.List;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;

/**
 * What a properties editor edits: the main context, the slave contexts that take the same edits,
 * the variable group shown, the caller the variables are read and written as, and whether edits are
 * written to the contexts at once (dynamic) or only when the editor saves.
 */
public class PropertiesEditorModel
{
	private final Context context;
	
	private final List<Context> slaves;
	
	private final String group;
	
	private final boolean dynamic;
	
	private CallerController callerController;
	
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
}
