// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble;

/**
 * A type of a MIB: a built-in ASN.1 type, an SMI macro type (OBJECT-TYPE, TEXTUAL-CONVENTION) or a
 * type reached through a named type, whose symbol is then the reference symbol.
 */
public abstract class MibType implements Cloneable
{
	private final String name;
	private MibTypeTag tag;
	private MibTypeSymbol referenceSymbol;

	protected MibType(String name, MibTypeTag tag)
	{
		this.name = name;
		this.tag = tag;
	}

	public String getName()
	{
		return name;
	}

	public MibTypeTag getTag()
	{
		return tag;
	}

	protected void setTag(MibTypeTag tag)
	{
		this.tag = tag;
	}

	/**
	 * The named type this type was given through (e.g. DisplayString for a column declared with
	 * SYNTAX DisplayString), or null for a type written out in place.
	 */
	public MibTypeSymbol getReferenceSymbol()
	{
		return referenceSymbol;
	}

	/**
	 * A copy of this type reached through the named type of the given symbol.
	 */
	public MibType createReference(MibTypeSymbol symbol)
	{
		MibType copy = copy();
		copy.referenceSymbol = symbol;
		return copy;
	}

	protected MibType copy()
	{
		try
		{
			return (MibType) clone();
		}
		catch (CloneNotSupportedException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public String toString()
	{
		return referenceSymbol != null ? referenceSymbol.getName() : name;
	}
}
