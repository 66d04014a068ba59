/*
 * Defines the parameter format of the "showSystemTree" command and fills it either from a table or
 * from context objects. The varargs constructor stores the path of a single context in "root". Any
 * other number of contexts goes as records of a one-column table into "roots". The setters then
 * change the related actions flag and the window location on the same first record.
 */
package com.renretec.aggregate.common.action.command;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.WindowLocation;

/**
 * Command "showSystemTree": opens a system tree window showing the subtree of one context ("root",
 * a path) or of several ("roots", a table of paths), with or without the related actions of the
 * shown contexts, at a window location.
 */
public class ShowSystemTree extends GenericActionCommand
{
	private static final String TYPE = "showSystemTree";
	
	private static final String CF_ROOT = "root";
	private static final String CF_ROOTS = "roots";
	private static final String CF_RELATED_ACTIONS = "relatedActions";
	private static final String CF_LOCATION = "location";
	
	/**
	 * One string column, reusing the name "root", holding one context path per record of the
	 * "roots" field.
	 */
	private static final TableFormat ROOTS_FORMAT = new TableFormat(FieldFormat.create("<" + CF_ROOT + "><S>"));
	
	public static final TableFormat CFT_SHOW_SYSTEM_TREE = new TableFormat(1, 1);
	
	static
	{
		CFT_SHOW_SYSTEM_TREE.addField("<" + CF_ROOT + "><S><F=N><D=" + Cres.get().getString("context") + "><E=context>");
		CFT_SHOW_SYSTEM_TREE.addField("<" + CF_ROOTS + "><T><F=N>");
		CFT_SHOW_SYSTEM_TREE.addField("<" + CF_RELATED_ACTIONS + "><B><A=1><D=" + Cres.get().getString("acShowRelatedActions") + ">");
		CFT_SHOW_SYSTEM_TREE.addField("<" + CF_LOCATION + "><T><F=N><D=" + Cres.get().getString("location") + ">");
	}
	
	/**
	 * @param parameters
	 *          values of (some of) the fields of CFT_SHOW_SYSTEM_TREE; the others keep their defaults
	 */
	public ShowSystemTree(String title, DataTable parameters)
	{
		super(TYPE, title, toFormat(parameters, CFT_SHOW_SYSTEM_TREE));
	}
	
	/**
	 * A tree of one root, or of several roots.
	 */
	public ShowSystemTree(String title, Context... roots)
	{
		this(title, (DataTable) null);
		
		// Exactly one context goes to "root". Zero contexts take the else branch and leave an
		// empty "roots" table. A null array, or a null entry, fails on length or getPath.
		if (roots.length == 1)
		{
			getParameters().rec().setValue(CF_ROOT, roots[0].getPath());
		}
		else
		{
			// A fresh table per call, so two commands never share their roots table.
			DataTable rootsTable = new DataTable(ROOTS_FORMAT);
			
			for (Context root : roots)
			{
				rootsTable.addRecord().setValue(CF_ROOT, root.getPath());
			}
			
			getParameters().rec().setValue(CF_ROOTS, rootsTable);
		}
	}
	
	public void setRelatedActions(boolean relatedActions)
	{
		// Changes only the first parameter record, the one the constructors filled.
		getParameters().rec().setValue(CF_RELATED_ACTIONS, relatedActions);
	}
	
	public void setLocation(WindowLocation location)
	{
		// Null clears the location, as in ShowEventLog.
		getParameters().rec().setValue(CF_LOCATION, location != null ? location.toDataTable() : null);
	}
}
