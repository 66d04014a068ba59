// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble;

/**
 * A type assignment: "Name ::= type" or a TEXTUAL-CONVENTION.
 */
public class MibTypeSymbol extends MibSymbol
{
	private MibType type;

	public MibTypeSymbol(Mib mib, String name, MibType type)
	{
		super(mib, name);
		this.type = type;
	}

	public MibType getType()
	{
		return type;
	}

	void setType(MibType type)
	{
		this.type = type;
	}
}
