/*
 * Reads the os.name property once, lower-cased, and answers by substring matching against it.
 */
package com.renretec.aggregate.common.util;

import java.util.Locale;

/**
 * Tells which operating system the program runs on.
 */
public class OSDetector
{
	/**
	 * Locale.ENGLISH keeps lower-casing independent of the default locale; a missing property
	 * becomes "", which matches nothing, so isUnix is then false.
	 */
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
	
	/**
	 * True on Unix-like systems: Linux, Solaris, AIX, HP-UX, the BSDs and macOS.
	 */
	public static boolean isUnix()
	{
		return OS_NAME.contains("nix") || OS_NAME.contains("nux") || OS_NAME.contains("aix") || OS_NAME.contains("sunos") || OS_NAME.contains("solaris")
				|| OS_NAME.contains("hp-ux") || OS_NAME.contains("bsd") || OS_NAME.contains("mac");
	}
}
