/*
 * Builds the "editData" command and keeps every setting in the parameter record of format
 * CFT_EDIT_DATA, which the setters and getExpression read and write directly. Both constructors
 * start from a record holding the format's defaults. The table constructor then overlays
 * same-named fields from the caller's table, while the other constructor sets icon, expression and
 * period. The setters may then be called in any order before the command is sent.
 */
package com.renretec.aggregate.common.action.command;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.WindowLocation;

/**
 * Command "editData": opens a window showing (and, unless read-only, editing) a data table: the
 * table itself ("data") and the expression it is evaluated from ("expression", refreshed every
 * "period" milliseconds when set), with an icon, a default context for relative references, in a
 * dockable frame or not, at a window location.
 */
public class EditData extends GenericActionCommand
{
	/**
	 * Sent as the command type, the client's name for what to do.
	 */
	private static final String TYPE = "editData";
	
	/**
	 * Field names of CFT_EDIT_DATA; a caller's table must use these same names for toFormat to
	 * copy its values.
	 */
	private static final String CF_DATA = "data";
	private static final String CF_EXPRESSION = "expression";
	private static final String CF_PERIOD = "period";
	private static final String CF_ICON = "icon";
	private static final String CF_USE_DOCKABLE_FRAME = "useDockableFrame";
	private static final String CF_READ_ONLY = "readOnly";
	private static final String CF_DEFAULT_CONTEXT = "defaultContext";
	private static final String CF_LOCATION = "location";
	
	/**
	 * Public so callers can build a parameter table in the same format; its fields are added once,
	 * in the static block below.
	 */
	public static final TableFormat CFT_EDIT_DATA = new TableFormat(1, 1);
	
	static
	{
		// Display texts are fetched from Cres when the class loads, so they are fixed for the life
		// of the format.
		CFT_EDIT_DATA.addField("<" + CF_DATA + "><T><F=N><D=" + Cres.get().getString("data") + ">");
		CFT_EDIT_DATA.addField("<" + CF_EXPRESSION + "><S><F=N><D=" + Cres.get().getString("expression") + "><E=expression>");
		CFT_EDIT_DATA.addField("<" + CF_PERIOD + "><L><F=N><D=" + Cres.get().getString("acRefreshPeriod") + "><E=period>");
		CFT_EDIT_DATA.addField("<" + CF_ICON + "><S><F=N><D=" + Cres.get().getString("icon") + ">");
		CFT_EDIT_DATA.addField("<" + CF_USE_DOCKABLE_FRAME + "><B>");
		CFT_EDIT_DATA.addField("<" + CF_READ_ONLY + "><B>");
		CFT_EDIT_DATA.addField("<" + CF_DEFAULT_CONTEXT + "><S><F=N><D=" + Cres.get().getString("context") + "><E=context>");
		CFT_EDIT_DATA.addField("<" + CF_LOCATION + "><T><F=N><D=" + Cres.get().getString("location") + ">");
	}
	
	/**
	 * @param parameters
	 *          values of (some of) the fields of CFT_EDIT_DATA; the others keep their defaults
	 */
	public EditData(String title, DataTable parameters)
	{
		// toFormat runs before the superclass stores the table, so a null or partial table still
		// yields a full record in CFT_EDIT_DATA.
		super(TYPE, title, toFormat(parameters, CFT_EDIT_DATA));
	}
	
	/**
	 * Data evaluated from the expression, refreshed with the period (null for never).
	 */
	public EditData(String title, String iconId, String expression, Long refreshPeriod)
	{
		// Starts from the defaults; the three lines below then overwrite icon, expression and
		// period in that record.
		this(title, (DataTable) null);
		
		getParameters().rec().setValue(CF_ICON, iconId);
		getParameters().rec().setValue(CF_EXPRESSION, expression);
		// A null period is stored as null.
		getParameters().rec().setValue(CF_PERIOD, refreshPeriod);
	}
	
	public String getExpression()
	{
		// Reads the expression from the parameter record, so it reflects whatever a constructor or
		// a caller's table put there.
		return getParameters().rec().getString(CF_EXPRESSION);
	}
	
	public void setData(DataTable data)
	{
		// Stores the table in the record as given.
		getParameters().rec().setValue(CF_DATA, data);
	}
	
	public void setUseDockableFrame(boolean useDockableFrame)
	{
		getParameters().rec().setValue(CF_USE_DOCKABLE_FRAME, useDockableFrame);
	}
	
	public void setReadOnly(boolean readOnly)
	{
		getParameters().rec().setValue(CF_READ_ONLY, readOnly);
	}
	
	/**
	 * @param defaultContext
	 *          path of the context relative references of the expression are resolved against
	 */
	public void setDefaultContext(String defaultContext)
	{
		getParameters().rec().setValue(CF_DEFAULT_CONTEXT, defaultContext);
	}
	
	public void setLocation(WindowLocation location)
	{
		// Stores a location as its table form; null clears the field.
		getParameters().rec().setValue(CF_LOCATION, location != null ? location.toDataTable() : null);
	}
}
