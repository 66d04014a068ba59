/*
 * Matches resource names to one file pattern, one character at a time. The star is handled by
 * trying each possible length for it.
 */
package com.renretec.web.resource;

/**
 * Matches resource names against a file pattern relative to the desktop's root, e.g.
 * "style/img/*.png": "*" stands for any characters within one path element; a leading "/" of a
 * name is ignored.
 */
public class FilePatternMask implements ResourceMask
{
	private final String pattern;
	
	public FilePatternMask(String pattern)
	{
		if (pattern == null)
		{
			throw new IllegalArgumentException("Pattern is null");
		}
		// Stripping here and in matches lets "/style/x.png" and "style/x.png" match each other;
		// only one leading slash is removed.
		this.pattern = strip(pattern);
	}
	
	@Override
	public boolean matches(String resourceName)
	{
		// A null name never matches.
		return resourceName != null && matches(pattern, 0, strip(resourceName), 0);
	}
	
	private static boolean matches(String pattern, int p, String name, int n)
	{
		while (p < pattern.length())
		{
			char c = pattern.charAt(p);
			if (c == '*')
			{
				// Tries every length of the run the star stands for, up to the next '/'.
				for (int i = n; i <= name.length(); i++)
				{
					if (matches(pattern, p + 1, name, i))
					{
						return true;
					}
					// The slash is checked after the attempt at i, so the star can stop just
					// before a '/' but never cover one. With the same pattern, "img/sub/a.png"
					// fails.
					if (i < name.length() && name.charAt(i) == '/')
					{
						return false;
					}
				}
				return false;
			}
			if (n >= name.length() || name.charAt(n) != c)
			{
				return false;
			}
			p++;
			n++;
		}
		// A match needs the pattern and the name to run out together; "img/a.png" does not match
		// the name "img/a.pngx".
		return n == name.length();
	}
	
	private static String strip(String path)
	{
		// Only the first character is tested, so "//x" becomes "/x".
		return path.startsWith("/") ? path.substring(1) : path;
	}
	
	@Override
	public String getResourcePath()
	{
		return pattern;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof FilePatternMask && pattern.equals(((FilePatternMask) obj).pattern);
	}
	
	@Override
	public int hashCode()
	{
		return pattern.hashCode();
	}
	
	@Override
	public String toString()
	{
		return pattern;
	}
}
