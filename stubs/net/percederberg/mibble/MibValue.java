// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble;

/**
 * A value of a MIB: here the object identifiers and plain numbers.
 */
public abstract class MibValue
{
	private final String name;

	protected MibValue(String name)
	{
		this.name = name;
	}

	/**
	 * The name of the value: for an object identifier, the name of its symbol.
	 */
	public String getName()
	{
		return name;
	}
}
