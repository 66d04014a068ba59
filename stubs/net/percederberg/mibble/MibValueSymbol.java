// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble;

import java.util.ArrayList;
import java.util.List;

import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.value.ObjectIdentifierValue;

/**
 * A value assignment: a name given to an object identifier, through a macro (OBJECT-TYPE,
 * MODULE-IDENTITY, ...) or as a plain OBJECT IDENTIFIER. Symbols form a tree by their OIDs, across
 * all the modules of one loader.
 */
public class MibValueSymbol extends MibSymbol
{
	private MibType type;
	private MibValue value;

	public MibValueSymbol(Mib mib, String name, MibType type, MibValue value)
	{
		super(mib, name);
		this.type = type;
		this.value = value;
	}

	public MibType getType()
	{
		return type;
	}

	void setType(MibType type)
	{
		this.type = type;
	}

	public MibValue getValue()
	{
		return value;
	}

	void setValue(MibValue value)
	{
		this.value = value;
	}

	private ObjectIdentifierValue getOid()
	{
		return value instanceof ObjectIdentifierValue ? (ObjectIdentifierValue) value : null;
	}

	/**
	 * The symbol of the nearest enclosing OID that has one, or null.
	 */
	public MibValueSymbol getParent()
	{
		ObjectIdentifierValue oid = getOid();
		if (oid == null)
		{
			return null;
		}
		for (ObjectIdentifierValue each = oid.getParent(); each != null; each = each.getParent())
		{
			if (each.getSymbol() != null)
			{
				return each.getSymbol();
			}
		}
		return null;
	}

	/**
	 * The symbols of the OIDs directly under this one, in arc order.
	 */
	public MibValueSymbol[] getChildren()
	{
		List<MibValueSymbol> children = new ArrayList<MibValueSymbol>();
		ObjectIdentifierValue oid = getOid();
		if (oid != null)
		{
			for (ObjectIdentifierValue each : oid.getChildren())
			{
				if (each.getSymbol() != null)
				{
					children.add(each.getSymbol());
				}
			}
		}
		return children.toArray(new MibValueSymbol[children.size()]);
	}

	public int getChildCount()
	{
		return getChildren().length;
	}

	/**
	 * @throws IndexOutOfBoundsException if there is no such child
	 */
	public MibValueSymbol getChild(int index)
	{
		MibValueSymbol[] children = getChildren();
		if (index < 0 || index >= children.length)
		{
			throw new IndexOutOfBoundsException("No child " + index + " in " + getName());
		}
		return children[index];
	}

	private MibType getSyntax()
	{
		return type instanceof SnmpObjectType ? ((SnmpObjectType) type).getSyntax() : null;
	}

	/**
	 * An object type whose syntax is SEQUENCE OF an entry type.
	 */
	public boolean isTable()
	{
		return getSyntax() instanceof SequenceOfType;
	}

	/**
	 * An object type whose syntax is a SEQUENCE (the entry of a table).
	 */
	public boolean isTableRow()
	{
		return getSyntax() instanceof SequenceType;
	}

	public boolean isTableColumn()
	{
		MibValueSymbol parent = getParent();
		return parent != null && parent.isTableRow() && getSyntax() != null;
	}

	public boolean isScalar()
	{
		return getSyntax() != null && !isTable() && !isTableRow() && !isTableColumn();
	}

	@Override
	public String toString()
	{
		return getName() + " (" + value + ")";
	}
}
