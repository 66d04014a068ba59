// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble;

/**
 * A named definition of a MIB module.
 */
public abstract class MibSymbol
{
	private final Mib mib;
	private final String name;

	protected MibSymbol(Mib mib, String name)
	{
		this.mib = mib;
		this.name = name;
	}

	public Mib getMib()
	{
		return mib;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
