/*
 * Serves a single file from disk for every resource name it is given. The name is used only in log
 * messages. The content, modification time and length come from the file as it is at each call,
 * while the MIME type is the one fixed at construction. Nothing is read when the handler is made,
 * so a missing file shows only when it is requested.
 */
package com.renretec.web.resource;

import com.renretec.aggregate.common.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Serves one file, whatever resource name it is asked for, with a fixed MIME type.
 */
public class FileResourceHandler implements ResourceHandler
{
	private final File file;
	private final String mimeType;
	
	public FileResourceHandler(String fileName, String mimeType)
	{
		// The name is resolved as a java.io.File path, relative to the process's working directory
		// when it is not absolute.
		this.file = new File(fileName);
		this.mimeType = mimeType;
	}
	
	@Override
	public InputStream getResourceAsStream(String path)
	{
		try
		{
			// Opens a new stream on every call; the caller must close it.
			return new FileInputStream(file);
		}
		catch (FileNotFoundException e)
		{
			Log.WEB.warn("Resource file '" + file + "' for '" + path + "' not found: " + e.getMessage(), e);
			// A missing or unreadable file is logged and reported as null, which ResourceHandler
			// takes as not found.
			return null;
		}
	}
	
	@Override
	public long getModificationTime(String path)
	{
		// File.lastModified gives 0 when the file does not exist.
		return file.lastModified();
	}
	
	@Override
	public Long getLength(String path)
	{
		// Null when the path is missing or is not a regular file, such as a directory, so no wrong
		// length is sent.
		return file.isFile() ? file.length() : null;
	}
	
	@Override
	public String getMimeType(String path)
	{
		return mimeType;
	}
	
	@Override
	public boolean isContentDisposition()
	{
		// Served to be shown inline, never as an attachment.
		return false;
	}
}
