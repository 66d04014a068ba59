/*
 * Parses and writes the nested element text used for formats: parse splits source into top-level
 * elements by counting start and end separators, each Element keeps its raw text and settings, and
 * the accessors split off a name and unescape on demand. Nested content is parsed again by calling
 * parse on getRaw or getValueRaw, so raw text must not be unescaped before that. escape and
 * unescape undo each other for non-null text, and append wraps already-escaped content without
 * escaping it.
 */
package com.renretec.aggregate.common.datatable.encoding;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of the classic encoding: the raw text between a start and an end separator. The raw
 * text keeps its escapes, so nested elements can be parsed from it again. An element may have a
 * name, written before the first unescaped '=' (for example "D=Description"). Inside text the
 * escape character makes the next separator, escape or '=' literal; before any other character it
 * stands for itself. The escape followed by '0' as the whole element stands for null.
 */
public class Element
{
	private static final char NAME_SEPARATOR = '=';
	private static final char NULL_MARK = '0';
	
	private final String raw;
	
	private final ClassicEncodingSettings settings;
	
	private Element(String raw, ClassicEncodingSettings settings)
	{
		this.raw = raw;
		this.settings = settings;
	}
	
	/**
	 * Splits the source into its top-level elements. Whitespace between elements is skipped; any
	 * other text outside elements, or an unclosed element, throws IllegalArgumentException.
	 */
	public static List<Element> parse(String source, ClassicEncodingSettings settings)
	{
		List<Element> res = new ArrayList<Element>();
		
		if (source == null)
		{
			return res;
		}
		
		char start = settings.getElementStart();
		char end = settings.getElementEnd();
		char escape = settings.getEscape();
		
		int i = 0;
		int length = source.length();
		
		while (i < length)
		{
			char c = source.charAt(i);
			
			if (c == start)
			{
				// Depth tracks nesting so nested elements stay inside their parent: in "<<a><b>>"
				// depth goes 1, 2, 1, 2, 1, 0 and the element is "<a><b>".
				int depth = 1;
				int j = i + 1;
				
				while (j < length && depth > 0)
				{
					char cur = source.charAt(j);
					
					if (cur == escape)
					{
						// An escape skips itself and the next character, so an escaped separator
						// never changes depth.
						j += 2;
						continue;
					}
					
					if (cur == start)
					{
						depth++;
					}
					else if (cur == end)
					{
						depth--;
					}
					
					j++;
				}
				
				if (depth > 0)
				{
					throw new IllegalArgumentException("Unclosed element at position " + i + " in: " + source);
				}
				
				// j is one past the closing separator, so the content runs from i+1 to j-1,
				// separators excluded.
				res.add(new Element(source.substring(i + 1, j - 1), settings));
				
				i = j;
			}
			else if (Character.isWhitespace(c))
			{
				i++;
			}
			else
			{
				throw new IllegalArgumentException("Unexpected character '" + c + "' at position " + i + " in: " + source);
			}
		}
		
		return res;
	}
	
	/**
	 * Raw text of the element, escapes kept.
	 */
	public String getRaw()
	{
		return raw;
	}
	
	public boolean isNull()
	{
		// Only the exact two-character text of escape then '0' is null; longer text starting with
		// it is ordinary text.
		return raw.length() == 2 && raw.charAt(0) == settings.getEscape() && raw.charAt(1) == NULL_MARK;
	}
	
	/**
	 * Unescaped text of the whole element, or null for the null element.
	 */
	public String getText()
	{
		return isNull() ? null : unescape(raw, settings);
	}
	
	/**
	 * Unescaped name of a named element, or null if the element has no unescaped '=' outside
	 * nested elements.
	 */
	public String getName()
	{
		int index = nameSeparatorIndex();
		return index != -1 ? unescape(raw.substring(0, index), settings) : null;
	}
	
	/**
	 * Raw value of a named element (the text after the name), or the raw text of an unnamed one.
	 */
	public String getValueRaw()
	{
		int index = nameSeparatorIndex();
		return index != -1 ? raw.substring(index + 1) : raw;
	}
	
	/**
	 * Unescaped value of a named element, or null if the value is the null element.
	 */
	public String getValue()
	{
		String value = getValueRaw();
		
		// Same null test as isNull, applied to the value alone, so a named element whose value is
		// the null mark gives null.
		if (value.length() == 2 && value.charAt(0) == settings.getEscape() && value.charAt(1) == NULL_MARK)
		{
			return null;
		}
		
		return unescape(value, settings);
	}
	
	/**
	 * Scanning stops at the first unescaped start separator, so an '=' inside a nested element
	 * never names the outer one.
	 */
	private int nameSeparatorIndex()
	{
		char start = settings.getElementStart();
		char escape = settings.getEscape();
		
		for (int i = 0; i < raw.length(); i++)
		{
			char c = raw.charAt(i);
			
			if (c == escape)
			{
				// Skipping the character after an escape keeps an escaped '=' from being taken as
				// the separator.
				i++;
			}
			else if (c == start)
			{
				return -1;
			}
			else if (c == NAME_SEPARATOR)
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Escapes separators, the escape and '=' so the text can stand inside an element.
	 */
	public static String escape(String text, ClassicEncodingSettings settings)
	{
		if (text == null)
		{
			return nullElement(settings);
		}
		
		char start = settings.getElementStart();
		char end = settings.getElementEnd();
		char escape = settings.getEscape();
		
		StringBuilder sb = new StringBuilder(text.length() + 8);
		
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			
			// With visible settings "a=b<c" becomes "a\=b\<c".
			if (c == start || c == end || c == escape || c == NAME_SEPARATOR)
			{
				sb.append(escape);
			}
			
			sb.append(c);
		}
		
		return sb.toString();
	}
	
	public static String unescape(String raw, ClassicEncodingSettings settings)
	{
		char start = settings.getElementStart();
		char end = settings.getElementEnd();
		char escape = settings.getEscape();
		
		// Text without any escape is returned unchanged.
		if (raw.indexOf(escape) == -1)
		{
			return raw;
		}
		
		StringBuilder sb = new StringBuilder(raw.length());
		
		for (int i = 0; i < raw.length(); i++)
		{
			char c = raw.charAt(i);
			
			// An escape at the end or before an ordinary character is kept as is, which is how the
			// null mark survives unescaping.
			if (c == escape && i + 1 < raw.length())
			{
				char next = raw.charAt(i + 1);
				
				if (next == start || next == end || next == escape || next == NAME_SEPARATOR)
				{
					sb.append(next);
					i++;
					continue;
				}
			}
			
			sb.append(c);
		}
		
		return sb.toString();
	}
	
	/**
	 * Raw text that stands for null.
	 */
	public static String nullElement(ClassicEncodingSettings settings)
	{
		return new String(new char[] { settings.getEscape(), NULL_MARK });
	}
	
	/**
	 * Appends an element with the given raw content.
	 */
	public static StringBuilder append(StringBuilder sb, String raw, ClassicEncodingSettings settings)
	{
		// The content is not escaped here; callers pass text that is already escaped or made of
		// nested elements.
		return sb.append(settings.getElementStart()).append(raw).append(settings.getElementEnd());
	}
	
	/**
	 * Appends a named element with the given raw value.
	 */
	public static StringBuilder append(StringBuilder sb, String name, String raw, ClassicEncodingSettings settings)
	{
		// The name is written unescaped, so it must not hold separators, the escape or '='.
		return sb.append(settings.getElementStart()).append(name).append(NAME_SEPARATOR).append(raw).append(settings.getElementEnd());
	}
	
	@Override
	public String toString()
	{
		return raw;
	}
}
