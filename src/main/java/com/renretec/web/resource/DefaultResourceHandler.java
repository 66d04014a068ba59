/*
 * Turns a requested path into a byte stream for the web desktop by trying three sources in order:
 * a custom resource stored under the bare file name, a PNG on the classpath next to Resource, and
 * finally the file under the desktop doc base. The debug doc base replaces the normal one when the
 * web.desktop.debug property is exactly "1". The metadata methods report the handler's
 * construction time for every path and leave length and MIME type as null.
 */
package com.renretec.web.resource;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.resource.Resource;
import com.renretec.linkserver.web.EmbeddedTomcat;
import com.renretec.web.WebDesktop;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class DefaultResourceHandler implements ResourceHandler
{
	/**
	 * Captured once at construction and returned for every path, so this handler's modification
	 * time never changes while it lives.
	 */
	private long creationTime = System.currentTimeMillis();
	
	@Override
	public InputStream getResourceAsStream(String path)
	{
        File file = null;
        String debug = System.getProperty("web.desktop.debug");
        if (Integer.toString(1).equals(debug))
        {
        	file = new File(EmbeddedTomcat.getDebugWebDesktopDocBase() + path);
        }
        else
        {
        	file = new File(WebDesktop.getWebDesktop().getResourceManager().getDesktopAbsolutePath() + path);
        }
        String resName = file.getName();
        // The lookup key is only the file name without its directory, so "style/img/a.png" and
        // "other/a.png" share the same custom override.
        byte[] custom = com.renretec.aggregate.common.resource.ResourceManager.getResource(resName);
        if (custom != null)
        {
        	return new ByteArrayInputStream(custom);
        }
        if (resName.endsWith(".png"))
        {
        	InputStream stream = Resource.class.getResourceAsStream(resName);
        	if (stream != null)
        	{
        		return stream;
        	}
        }
        try
        {
            return new FileInputStream(file);
        }
        catch(FileNotFoundException e)
        {
            Log.WEB.warn("Resource file '" + path + "' not found: " + e.getMessage(), e);
        }

        return null;
	}

	@Override
	public long getModificationTime(String path)
	{
		return creationTime;
	}

	@Override
	public Long getLength(String path)
	{
		return null;
	}

	@Override
	public String getMimeType(String path)
	{
		return null;
	}

	@Override
	public boolean isContentDisposition()
	{
		return false;
	}
}
