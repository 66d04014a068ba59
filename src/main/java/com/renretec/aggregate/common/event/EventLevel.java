/*
 * Defines the event levels as int constants, so rules such as EventFilterRule compare them with
 * plain numeric operators. It also builds a localized map of the levels for selection lists.
 */
package com.renretec.aggregate.common.event;

import java.util.LinkedHashMap;
import java.util.Map;

import com.renretec.aggregate.common.Cres;

/**
 * Event levels, from NONE (0) up to FATAL (5); a higher level is more severe.
 */
public class EventLevel
{
	public static final int NONE = 0;
	public static final int NOTICE = 1;
	public static final int INFO = 2;
	public static final int WARNING = 3;
	public static final int ERROR = 4;
	public static final int FATAL = 5;
	
	/**
	 * Every level with its description, in ascending order, for level field selection lists.
	 */
	public static Map<Object, String> getSelectionValues()
	{
		// A LinkedHashMap keeps insertion order, so lists show NONE through FATAL in ascending
		// order. A new map is built on each call, with the descriptions looked up from Cres at
		// that moment.
		Map<Object, String> values = new LinkedHashMap<Object, String>();
		values.put(NONE, Cres.get().getString("none"));
		values.put(NOTICE, Cres.get().getString("notice"));
		values.put(INFO, Cres.get().getString("info"));
		values.put(WARNING, Cres.get().getString("warning"));
		values.put(ERROR, Cres.get().getString("error"));
		values.put(FATAL, Cres.get().getString("fatal"));
		return values;
	}
}
