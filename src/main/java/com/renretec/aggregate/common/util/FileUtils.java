/*
 * Three independent static helpers. The text helpers always use UTF-8 rather than the platform
 * charset, so text written here reads back identically.
 */
package com.renretec.aggregate.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File helpers: reading and writing whole text files (UTF-8) and taking the extension of a file name.
 */
public class FileUtils
{
	public static String readTextFile(String path) throws IOException
	{
		// Loads the whole file into memory at once; bytes that are not valid UTF-8 become
		// replacement characters.
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}
	
	/**
	 * Writes the text to the file, replacing its contents or, with append set, adding to its end. A
	 * missing file is created.
	 */
	public static void writeTextFile(String path, String text, boolean append) throws IOException
	{
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(path, append), StandardCharsets.UTF_8))
		{
			writer.write(text);
		}
	}
	
	/**
	 * Returns the extension of a file name without the dot, e.g. "csv" for "data.csv", or null when
	 * the name has none. Dots in folder names do not count.
	 */
	public static String getExtension(String name)
	{
		if (name == null)
		{
			return null;
		}
		
		// The position after the last '/' or platform separator, or 0 when there is none; on
		// Windows backslashes count as well.
		int nameStart = Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar)) + 1;
		int dot = name.lastIndexOf('.');
		
		// For example, "a.b/file" gives null, "archive.tar.gz" gives "gz", and "file." gives an
		// empty string.
		return dot >= nameStart ? name.substring(dot + 1) : null;
	}
}
