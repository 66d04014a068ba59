/*
 * Picks the three special characters of the classic encoding from one boolean fixed at
 * construction, and carries optional format-cache state alongside. Element reads getElementStart,
 * getElementEnd and getEscape on every parse, escape and append, so text must be decoded with
 * settings of the same visibility it was encoded with.
 */
package com.renretec.aggregate.common.datatable.encoding;

import java.util.Map;

/**
 * Settings of the classic encoding of formats and tables. The encoding is a list of elements, each
 * enclosed between a start and an end separator. Visible separators are '<' and '>' (the form in
 * which formats are written in code, for example "<name><S><D=Name>"); invisible ones are control
 * characters, used where the text is sent or stored by machine. An optional format cache lets
 * encoded tables carry the cache ID of their format.
 */
public class ClassicEncodingSettings
{
	private static final char VISIBLE_START = '<';
	private static final char VISIBLE_END = '>';
	private static final char VISIBLE_ESCAPE = '\\';
	
	private static final char INVISIBLE_START = '\u001C';
	private static final char INVISIBLE_END = '\u001D';
	private static final char INVISIBLE_ESCAPE = '\u001A';
	
	/**
	 * Final, so the separators of one settings object never change, even though the cache fields
	 * below can be set later.
	 */
	private final boolean useVisibleSeparators;
	
	private FormatCache formatCache;
	
	/**
	 * Left null until set; nothing in this class fills or reads it.
	 */
	private Map<Integer, Boolean> knownTableFormatIds;
	
	public ClassicEncodingSettings(boolean useVisibleSeparators)
	{
		this.useVisibleSeparators = useVisibleSeparators;
	}
	
	public FormatCache getFormatCache()
	{
		return formatCache;
	}
	
	public void setFormatCache(FormatCache formatCache)
	{
		this.formatCache = formatCache;
	}
	
	public Map<Integer, Boolean> getKnownTableFormatIds()
	{
		return knownTableFormatIds;
	}
	
	public void setKnownTableFormatIds(Map<Integer, Boolean> knownTableFormatIds)
	{
		this.knownTableFormatIds = knownTableFormatIds;
	}
	
	public char getElementStart()
	{
		// Each getter tests the same flag, so start, end and escape always come from the same set.
		return useVisibleSeparators ? VISIBLE_START : INVISIBLE_START;
	}
	
	public char getElementEnd()
	{
		return useVisibleSeparators ? VISIBLE_END : INVISIBLE_END;
	}
	
	public char getEscape()
	{
		return useVisibleSeparators ? VISIBLE_ESCAPE : INVISIBLE_ESCAPE;
	}
}
