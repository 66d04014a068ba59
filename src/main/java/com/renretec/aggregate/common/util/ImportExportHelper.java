/*
 * Maps file extensions to the numeric file-type codes the import and export helpers use, and
 * rejects any other extension with a localized message.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Cres;

import java.text.MessageFormat;

/**
 * Base of the data import and export helpers: the file types they handle and how a type is told
 * from a file extension.
 */
public class ImportExportHelper
{
	/** Comma-separated values. */
	public static final int TYPE_CSV = 0;
	
	/** XML document. */
	public static final int TYPE_XML = 1;
	
	/** Data table in its own encoded form. */
	public static final int TYPE_TBL = 2;
	
	/**
	 * Returns the file type for an extension, case ignored: "csv", "xml" or "tbl".
	 * 
	 * @throws IllegalArgumentException
	 *           for any other extension, or none
	 */
	public static int getType(String extension)
	{
		if ("csv".equalsIgnoreCase(extension))
		{
			return TYPE_CSV;
		}
		
		if ("xml".equalsIgnoreCase(extension))
		{
			return TYPE_XML;
		}
		
		if ("tbl".equalsIgnoreCase(extension))
		{
			return TYPE_TBL;
		}
		
		// A null extension also ends here, since equalsIgnoreCase(null) is false; the message is
		// the ieErrUnsupportedFileType resource with the extension as its first argument.
		throw new IllegalArgumentException(MessageFormat.format(Cres.get().getString("ieErrUnsupportedFileType"), extension));
	}
}
