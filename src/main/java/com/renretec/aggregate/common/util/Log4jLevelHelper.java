/*
 * Translates numeric log4j levels into event level numbers, returning a boxed Integer so that
 * levels without a mapping can come back as null.
 */
package com.renretec.aggregate.common.util;

import org.apache.log4j.Level;

/**
 * Maps log4j levels to event levels: FATAL to 5 (fatal), ERROR to 4 (error), WARN to 3 (warning),
 * INFO to 2 (info), DEBUG and TRACE to 1 (notice).
 */
public class Log4jLevelHelper
{
	/**
	 * Event level for a log4j level given as Level.toInt(), or null if the level has no mapping (ALL,
	 * OFF, custom levels).
	 */
	public static Integer getAggreGateLevelByLog4jLevel(int log4jLevel)
	{
		// Matching is on the int value alone, so a custom level whose int equals a standard
		// level's maps the same way.
		switch (log4jLevel)
		{
			case Level.FATAL_INT:
				return 5;
			case Level.ERROR_INT:
				return 4;
			case Level.WARN_INT:
				return 3;
			case Level.INFO_INT:
				return 2;
			case Level.DEBUG_INT:
			case Level.TRACE_INT:
				return 1;
			default:
				return null;
		}
	}
}
