/*
 * Builds the "launchWidget" command and keeps every setting in the parameter record of format
 * CFT_LAUNCH_WIDGET. The constructor overlays a caller's table onto the format's defaults, and the
 * setters and getWidgetContext then read and write that record directly. The widget context itself
 * can only be set through the caller's table.
 */
package com.renretec.aggregate.common.action.command;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.WindowLocation;

/**
 * Command "launchWidget": runs the widget of a widget context ("widgetContext", a path) from its
 * template ("template", the encoded widget), against a default context ("defaultContext", a path)
 * and with an input table ("input"), at a window location.
 */
public class LaunchWidget extends GenericActionCommand
{
	/**
	 * Sent as the command type, the client's name for what to do.
	 */
	private static final String TYPE = "launchWidget";
	
	private static final String CF_WIDGET_CONTEXT = "widgetContext";
	private static final String CF_DEFAULT_CONTEXT = "defaultContext";
	private static final String CF_TEMPLATE = "template";
	private static final String CF_INPUT = "input";
	private static final String CF_LOCATION = "location";
	
	/**
	 * Public so callers can build a parameter table in the same format; its fields are added once,
	 * in the static block below.
	 */
	public static final TableFormat CFT_LAUNCH_WIDGET = new TableFormat(1, 1);
	
	static
	{
		CFT_LAUNCH_WIDGET.addField("<" + CF_WIDGET_CONTEXT + "><S><F=N><D=" + Cres.get().getString("widget") + "><E=context>");
		CFT_LAUNCH_WIDGET.addField("<" + CF_DEFAULT_CONTEXT + "><S><F=N><D=" + Cres.get().getString("context") + "><E=context>");
		CFT_LAUNCH_WIDGET.addField("<" + CF_TEMPLATE + "><S><F=N>");
		// Holds the input table passed to the widget; setInput stores it here as given.
		CFT_LAUNCH_WIDGET.addField("<" + CF_INPUT + "><T><F=NH>");
		CFT_LAUNCH_WIDGET.addField("<" + CF_LOCATION + "><T><F=N><D=" + Cres.get().getString("location") + ">");
	}
	
	/**
	 * @param parameters
	 *          values of (some of) the fields of CFT_LAUNCH_WIDGET; the others keep their defaults
	 */
	public LaunchWidget(String title, DataTable parameters)
	{
		// toFormat runs before the superclass stores the table, so a null or partial table still
		// yields a full record in CFT_LAUNCH_WIDGET.
		super(TYPE, title, toFormat(parameters, CFT_LAUNCH_WIDGET));
	}
	
	/**
	 * Path of the widget context.
	 */
	public String getWidgetContext()
	{
		// Null unless the caller's table supplied a path or the format gives a default.
		return getParameters().rec().getString(CF_WIDGET_CONTEXT);
	}
	
	public void setTemplate(String template)
	{
		// Stores the encoded widget text unchanged.
		getParameters().rec().setValue(CF_TEMPLATE, template);
	}
	
	public void setDefaultContext(String defaultContext)
	{
		getParameters().rec().setValue(CF_DEFAULT_CONTEXT, defaultContext);
	}
	
	public void setInput(DataTable input)
	{
		getParameters().rec().setValue(CF_INPUT, input);
	}
	
	public void setLocation(WindowLocation location)
	{
		// Stores a location as its table form; null clears the field.
		getParameters().rec().setValue(CF_LOCATION, location != null ? location.toDataTable() : null);
	}
}
