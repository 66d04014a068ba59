/*
 * A plain holder for an event log's saved layout. The column width maps are kept as given, while
 * the divider location is set afterwards and may stay null.
 */
package com.renretec.aggregate.component.eventlog;

import java.util.Map;

/**
 * Frame layout of an event log: the column widths of its realtime section (element 0) and history
 * section (element 1), each keyed by filter and then by column (null for a hidden section), and
 * the location of the divider between the sections (null when not known).
 */
public class EventLogFrameData {
	/**
	 * The array passed in is kept and returned as is, so later changes through either reference
	 * show in both.
	 */
	private final Map<String, Map<Integer, Integer>>[] columnsWidth;
	private Integer dividerLocation;

	public EventLogFrameData(Map<String, Map<Integer, Integer>>[] columnsWidth) {
		this.columnsWidth = columnsWidth;
	}

	public Map<String, Map<Integer, Integer>>[] getColumnsWidth() {
		return columnsWidth;
	}

	public Integer getDividerLocation() {
		return dividerLocation;
	}

	public void setDividerLocation(Integer dividerLocation) {
		this.dividerLocation = dividerLocation;
	}
}
