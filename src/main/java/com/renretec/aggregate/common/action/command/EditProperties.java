/*
 * Builds the "editProperties" command and keeps every setting in the parameter record of format
 * CFT_EDIT_PROPERTIES, which the setters write directly. Both constructors start from a record
 * holding the format's defaults. The table constructor overlays same-named fields from the
 * caller's table. The list constructor sets the context path and turns the property names into a
 * nested table of PROPERTIES_FORMAT. The setters may follow in any order.
 */
package com.renretec.aggregate.common.action.command;

import java.util.List;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.WindowLocation;

/**
 * Command "editProperties": opens a properties editor of a context ("context", a path; "." for the
 * context the command is run for) showing the listed properties ("properties", a table of variable
 * names; null for all), optionally together with other contexts ("slaves"), with a dynamic
 * (re-read) layout or not, saving asynchronously or not, in a dockable frame or not, at a window
 * location.
 */
public class EditProperties extends GenericActionCommand
{
	/**
	 * Sent as the command type, the client's name for what to do.
	 */
	private static final String TYPE = "editProperties";
	
	/**
	 * Field names of CFT_EDIT_PROPERTIES; a caller's table must use these same names for toFormat
	 * to copy its values.
	 */
	private static final String CF_CONTEXT = "context";
	private static final String CF_PROPERTIES = "properties";
	private static final String CF_PROPERTIES_NAME = "name";
	private static final String CF_USE_DOCKABLE_FRAME = "useDockableFrame";
	private static final String CF_DYNAMIC = "dynamic";
	private static final String CF_ASYNC = "async";
	private static final String CF_SLAVES = "slaves";
	private static final String CF_LOCATION = "location";
	
	/**
	 * Format of the nested table of property names: one string field, "name", with one record per
	 * property.
	 */
	private static final TableFormat PROPERTIES_FORMAT = new TableFormat(FieldFormat.create("<" + CF_PROPERTIES_NAME + "><S>"));
	
	/**
	 * Public so callers can build a parameter table in the same format; its fields are added once,
	 * in the static block below.
	 */
	public static final TableFormat CFT_EDIT_PROPERTIES = new TableFormat(1, 1);
	
	static
	{
		CFT_EDIT_PROPERTIES.addField("<" + CF_CONTEXT + "><S><F=N><D=" + Cres.get().getString("context") + "><E=context>");
		CFT_EDIT_PROPERTIES.addField("<" + CF_PROPERTIES + "><T><F=N><D=" + Cres.get().getString("properties") + ">");
		CFT_EDIT_PROPERTIES.addField("<" + CF_USE_DOCKABLE_FRAME + "><B>");
		CFT_EDIT_PROPERTIES.addField("<" + CF_DYNAMIC + "><B>");
		CFT_EDIT_PROPERTIES.addField("<" + CF_ASYNC + "><B>");
		// Only a caller's table given to the table constructor sets this field; no setter here
		// writes it.
		CFT_EDIT_PROPERTIES.addField("<" + CF_SLAVES + "><T><F=N>");
		CFT_EDIT_PROPERTIES.addField("<" + CF_LOCATION + "><T><F=N><D=" + Cres.get().getString("location") + ">");
	}
	
	/**
	 * @param parameters
	 *          values of (some of) the fields of CFT_EDIT_PROPERTIES; the others keep their defaults
	 */
	public EditProperties(String title, DataTable parameters)
	{
		// toFormat runs before the superclass stores the table, so a null or partial table still
		// yields a full record in CFT_EDIT_PROPERTIES.
		super(TYPE, title, toFormat(parameters, CFT_EDIT_PROPERTIES));
	}
	
	/**
	 * @param context
	 *          path of the context, "." for the one the command is run for
	 * @param properties
	 *          names of the variables to edit, null for all
	 */
	public EditProperties(String title, String context, List<String> properties)
	{
		// Starts from the format's defaults, then sets the context and, when a list is given, the
		// property table.
		this(title, (DataTable) null);
		
		getParameters().rec().setValue(CF_CONTEXT, context);
		
		// A null list leaves the properties field at the format's default. An empty list instead
		// stores a table with no records.
		if (properties != null)
		{
			DataTable propertiesTable = new DataTable(PROPERTIES_FORMAT);
			
			for (String property : properties)
			{
				// Adds one record per name, in list order; duplicate names are kept.
				propertiesTable.addRecord().setValue(CF_PROPERTIES_NAME, property);
			}
			
			getParameters().rec().setValue(CF_PROPERTIES, propertiesTable);
		}
	}
	
	public void setUseDockableFrame(boolean useDockableFrame)
	{
		getParameters().rec().setValue(CF_USE_DOCKABLE_FRAME, useDockableFrame);
	}
	
	public void setDynamic(boolean dynamic)
	{
		getParameters().rec().setValue(CF_DYNAMIC, dynamic);
	}
	
	public void setAsync(boolean async)
	{
		getParameters().rec().setValue(CF_ASYNC, async);
	}
	
	public void setLocation(WindowLocation location)
	{
		// Stores a location as its table form; null clears the field.
		getParameters().rec().setValue(CF_LOCATION, location != null ? location.toDataTable() : null);
	}
}
