/*
 * Resolves relative addresses against homeDirectory first. It then checks for desktop browsing
 * support before calling Desktop.browse, so headless or unsupported platforms get an
 * UnsupportedOperationException naming the resolved target.
 */
package com.renretec.aggregate.common.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Opens addresses in the desktop's web browser.
 */
public class BrowseHelper
{
	/**
	 * Opens the address in the browser. A relative address (such as "docs/") names a local file
	 * under the home directory.
	 * 
	 * @throws UnsupportedOperationException
	 *           if this desktop cannot open a browser
	 */
	public static void browse(URI uri, String homeDirectory) throws IOException
	{
		// For example, home "/opt/app" and "docs/index.html" give file:/opt/app/docs/index.html;
		// absolute addresses pass through unchanged.
		URI target = uri.isAbsolute() ? uri : new File(homeDirectory, uri.getPath()).toURI();
		
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
		{
			throw new UnsupportedOperationException("No web browser available to open: " + target);
		}
		
		Desktop.getDesktop().browse(target);
	}
}
