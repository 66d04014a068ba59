/*
 * Defines the parameter format of the "showEventLog" command and builds its parameter table either
 * from a table the caller supplies or from individual values. Both constructors pass through the
 * table constructor, so the conversion by toFormat happens first. The later setValue calls and
 * setLocation then change the first record of that table. setLocation can be called at any time
 * after construction to add or clear the window location.
 */
package com.renretec.aggregate.common.action.command;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.WindowLocation;

/**
 * Command "showEventLog": opens an event log window showing either the events of a list
 * ("eventList", table of context masks and event names, see EntityList.FORMAT) or those passing an
 * event filter ("eventFilter", path of an event filter context), with the current events section,
 * the history section and whether the history is loaded at once, at a window location.
 */
public class ShowEventLog extends GenericActionCommand
{
	private static final String TYPE = "showEventLog";
	
	private static final String CF_EVENT_LIST = "eventList";
	private static final String CF_EVENT_FILTER = "eventFilter";
	private static final String CF_SHOW_REALTIME = "showRealtime";
	private static final String CF_SHOW_HISTORY = "showHistory";
	private static final String CF_PRELOAD_HISTORY = "preloadHistory";
	private static final String CF_LOCATION = "location";
	
	/**
	 * Filled once by the static block below, and shared by every ShowEventLog. Field order follows
	 * the addField calls, and the display texts are looked up through Cres when the class loads.
	 */
	public static final TableFormat CFT_SHOW_EVENT_LOG = new TableFormat(1, 1);
	
	static
	{
		CFT_SHOW_EVENT_LOG.addField("<" + CF_EVENT_LIST + "><T><F=N><D=" + Cres.get().getString("events") + ">");
		CFT_SHOW_EVENT_LOG.addField("<" + CF_EVENT_FILTER + "><S><F=N><D=" + Cres.get().getString("efEventFilter") + "><E=context>");
		CFT_SHOW_EVENT_LOG.addField("<" + CF_SHOW_REALTIME + "><B><A=1><D=" + Cres.get().getString("wCurrentEvents") + ">");
		CFT_SHOW_EVENT_LOG.addField("<" + CF_SHOW_HISTORY + "><B><A=1><D=" + Cres.get().getString("wEventHistory") + ">");
		CFT_SHOW_EVENT_LOG.addField("<" + CF_PRELOAD_HISTORY + "><B><D=" + Cres.get().getString("wPreloadHistory") + ">");
		CFT_SHOW_EVENT_LOG.addField("<" + CF_LOCATION + "><T><F=N><D=" + Cres.get().getString("location") + ">");
	}
	
	/**
	 * @param parameters
	 *          values of (some of) the fields of CFT_SHOW_EVENT_LOG; the others keep their defaults
	 */
	public ShowEventLog(String title, DataTable parameters)
	{
		super(TYPE, title, toFormat(parameters, CFT_SHOW_EVENT_LOG));
	}
	
	/**
	 * An event log of the events passing the event filter.
	 */
	public ShowEventLog(String title, String eventFilter, boolean showRealtime, boolean showHistory, boolean preloadHistory)
	{
		// Delegating first yields a parameter table whose fields keep their defaults. The four
		// values below then overwrite their fields, while the event list and location are left as
		// they were.
		this(title, (DataTable) null);
		
		getParameters().rec().setValue(CF_EVENT_FILTER, eventFilter);
		getParameters().rec().setValue(CF_SHOW_REALTIME, showRealtime);
		getParameters().rec().setValue(CF_SHOW_HISTORY, showHistory);
		getParameters().rec().setValue(CF_PRELOAD_HISTORY, preloadHistory);
	}
	
	public void setLocation(WindowLocation location)
	{
		// A null location clears the field instead of calling toDataTable on null.
		getParameters().rec().setValue(CF_LOCATION, location != null ? location.toDataTable() : null);
	}
}
