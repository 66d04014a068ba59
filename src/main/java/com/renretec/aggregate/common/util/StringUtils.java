/*
 * Small string helpers: joining elements with a separator, cutting text to a length and keeping
 * only digits. The array and default overloads of print all end in the three-argument one.
 */
package com.renretec.aggregate.common.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

/**
 * String helpers: printing collections, shortening names, filtering characters.
 */
public class StringUtils
{
	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
	
	private static final String DEFAULT_SEPARATOR = ", ";
	
	/**
	 * Prints the elements joined with ", ", e.g. "a, b, c". Nulls print as "null".
	 */
	public static String print(Collection<?> elements)
	{
		return print(elements, DEFAULT_SEPARATOR, false);
	}
	
	/**
	 * Prints the array elements joined with ", ". A null array prints as "null".
	 */
	public static String print(Object[] elements)
	{
		// A null array must be caught here, since Arrays.asList throws on a null array.
		return elements != null ? print(Arrays.asList(elements)) : String.valueOf((Object) null);
	}
	
	/**
	 * Prints the elements joined with the separator, leaving out null elements if skipNulls is set.
	 */
	public static String print(Collection<?> elements, String separator, boolean skipNulls)
	{
		if (elements == null)
		{
			return String.valueOf((Object) null);
		}
		
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		
		for (Object element : elements)
		{
			if (element == null && skipNulls)
			{
				continue;
			}
			
			// The first flag puts the separator only between printed elements: [a, null, b] gives
			// "a, b" with skipNulls and "a, null, b" without, and an empty collection gives "".
			if (!first)
			{
				sb.append(separator);
			}
			
			sb.append(element);
			first = false;
		}
		
		return sb.toString();
	}
	
	/**
	 * Cuts the text to at most maxLength characters. Null stays null.
	 */
	public static String makeName(String source, int maxLength)
	{
		if (source == null || source.length() <= maxLength)
		{
			return source;
		}
		
		// maxLength must not be negative when source is longer, or substring throws; "temperature"
		// with 4 gives "temp".
		return source.substring(0, maxLength);
	}
	
	/**
	 * Keeps only the digits of the text, e.g. "+1 (202) 555-0100" gives "12025550100". Null stays
	 * null.
	 */
	public static String remoteNonDigits(String source)
	{
		if (source == null)
		{
			return null;
		}
		
		StringBuilder sb = new StringBuilder(source.length());
		
		for (int i = 0; i < source.length(); i++)
		{
			char c = source.charAt(i);
			
			// Character.isDigit also accepts digits of other scripts, which are kept unchanged.
			if (Character.isDigit(c))
			{
				sb.append(c);
			}
		}
		
		return sb.toString();
	}
}
