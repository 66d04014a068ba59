// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble;

import java.util.List;

/**
 * The symbols a module takes from another one ("IMPORTS a, b FROM OTHER-MIB").
 */
public class MibImport
{
	private final String name;
	private final List<String> symbolNames;
	private Mib mib;

	MibImport(String name, List<String> symbolNames)
	{
		this.name = name;
		this.symbolNames = symbolNames;
	}

	/**
	 * Name of the imported module.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * The imported module, or null when it could not be loaded.
	 */
	public Mib getMib()
	{
		return mib;
	}

	void setMib(Mib mib)
	{
		this.mib = mib;
	}

	public List<String> getAllSymbolNames()
	{
		return symbolNames;
	}

	@Override
	public String toString()
	{
		return name + " " + symbolNames;
	}
}
