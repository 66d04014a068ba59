/*
 * Builds the tracker list format once, while the class is initialised: six fields are added in the
 * order the records carry them, with display texts looked up through Cres. Class initialisation
 * completes before another thread can read TRACKERS_FORMAT, so no reader sees it half built.
 */
package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Format of the tracker list (output of the trackers context function "trackers"): one record a
 * tracker with its path, description, current value as text, whether it is hidden, and the
 * description and color of its current status (null without one).
 */
public class TrackersTableFormat
{
	public static final TableFormat TRACKERS_FORMAT = new TableFormat();
	
	static
	{
		TRACKERS_FORMAT.addField("<path><S><D=" + Cres.get().getString("path") + ">");
		TRACKERS_FORMAT.addField("<description><S><F=N><D=" + Cres.get().getString("description") + ">");
		TRACKERS_FORMAT.addField("<value><S><F=N><D=" + Cres.get().getString("value") + ">");
		// hidden is the only boolean field (B) and, with path, the only one without F=N; color is
		// typed C rather than S.
		TRACKERS_FORMAT.addField("<hidden><B><D=" + Cres.get().getString("hidden") + ">");
		TRACKERS_FORMAT.addField("<status><S><F=N><D=" + Cres.get().getString("status") + ">");
		TRACKERS_FORMAT.addField("<color><C><F=N><D=" + Cres.get().getString("color") + ">");
	}
}
