package com.renretec.web.resource;

import java.io.InputStream;

/**
 * Serves the resources whose names a ResourceMask matches.
 */
public interface ResourceHandler
{
	/**
	 * The resource's content, or null when it is not found.
	 */
	InputStream getResourceAsStream(String path);
	
	/**
	 * When the resource last changed, in milliseconds since the epoch.
	 */
	long getModificationTime(String path);
	
	/**
	 * Length in bytes, or null when not known.
	 */
	Long getLength(String path);
	
	/**
	 * MIME type, or null to let the server guess it from the name.
	 */
	String getMimeType(String path);
	
	/**
	 * Whether the resource is sent as an attachment to save rather than to show.
	 */
	boolean isContentDisposition();
}
