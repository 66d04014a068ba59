/*
 * Rewrites a usage text line by line. Each line goes through translateLine, which tries five
 * whole-line patterns in turn and replaces only the label, keeping the indentation and the value.
 * A line matching none is returned unchanged.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Cres;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Command line helpers.
 */
public class CommandLineHelper
{
	/**
	 * The reluctant group plus the optional suffix mean "Usage: server [options]" and "Usage:
	 * server" both capture "server", which then fills {0} of the clpUsage message.
	 */
	private static final Pattern USAGE = Pattern.compile("^Usage: (.*?)(?: \\[options\\])?$");
	private static final Pattern OPTIONS = Pattern.compile("^(\\s*)Options:$");
	private static final Pattern DEFAULT = Pattern.compile("^(\\s*)Default: (.*)$");
	private static final Pattern POSSIBLE_VALUES = Pattern.compile("^(\\s*)Possible Values: (.*)$");
	private static final Pattern SYNTAX = Pattern.compile("^(\\s*)Syntax: (.*)$");
	
	/**
	 * Translates the fixed English words of a JCommander 1.72 usage text ("Usage:", "Options:",
	 * "Default:", "Possible Values:", "Syntax:") through the framework messages. Option names and
	 * their descriptions, which JCommander already reads from the bundle, are kept. Only whole
	 * heading and label lines are matched, so the same words inside descriptions stay as they are.
	 */
	public static String jCommanderUsageI18N(String usage)
	{
		// The limit of -1 keeps trailing empty strings, so a final newline and blank lines survive
		// the rebuild below.
		String[] lines = usage.split("\n", -1);
		
		StringBuilder res = new StringBuilder(usage.length());
		
		for (int i = 0; i < lines.length; i++)
		{
			if (i > 0)
			{
				res.append('\n');
			}
			
			res.append(translateLine(lines[i]));
		}
		
		return res.toString();
	}
	
	private static String translateLine(String line)
	{
		Matcher m = USAGE.matcher(line);
		if (m.matches())
		{
			return MessageFormat.format(Cres.get().getString("clpUsage"), m.group(1));
		}
		
		m = OPTIONS.matcher(line);
		if (m.matches())
		{
			return m.group(1) + Cres.get().getString("clpOptions") + ":";
		}
		
		m = DEFAULT.matcher(line);
		if (m.matches())
		{
			// For example, "    Default: false" keeps its four spaces and "false"; only the label
			// word is translated.
			return m.group(1) + Cres.get().getString("clpDefault") + ": " + m.group(2);
		}
		
		m = POSSIBLE_VALUES.matcher(line);
		if (m.matches())
		{
			return m.group(1) + Cres.get().getString("clpPossibleValues") + ": " + m.group(2);
		}
		
		m = SYNTAX.matcher(line);
		if (m.matches())
		{
			return m.group(1) + Cres.get().getString("clpSyntax") + ": " + m.group(2);
		}
		
		return line;
	}
}
