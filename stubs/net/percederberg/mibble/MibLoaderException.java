// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble;

/**
 * A MIB file that cannot be read or parsed.
 */
public class MibLoaderException extends Exception
{
	/**
	 * This exception holds only a message, while mibble's exception also carries a MibLoaderLog of
	 * the load errors.
	 */
	public MibLoaderException(String message)
	{
		super(message);
	}

	public MibLoaderException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
