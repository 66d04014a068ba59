// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble.value;

import java.util.Collection;
import java.util.TreeMap;

import net.percederberg.mibble.MibValue;
import net.percederberg.mibble.MibValueSymbol;

/**
 * A node of the object identifier tree: its arc number under its parent and the symbol naming it,
 * if any. Its string form is the dotted numeric OID.
 */
public class ObjectIdentifierValue extends MibValue
{
	private final ObjectIdentifierValue parent;
	private final int value;
	private final TreeMap<Integer, ObjectIdentifierValue> children = new TreeMap<Integer, ObjectIdentifierValue>();
	private MibValueSymbol symbol;
	private String string;

	/**
	 * A root arc (0, 1 or 2).
	 */
	public ObjectIdentifierValue(int value)
	{
		this(null, value);
	}

	private ObjectIdentifierValue(ObjectIdentifierValue parent, int value)
	{
		super(null);
		this.parent = parent;
		this.value = value;
	}

	/**
	 * The child with that arc, created when missing.
	 */
	public ObjectIdentifierValue getOrCreateChild(int arc)
	{
		ObjectIdentifierValue child = children.get(arc);
		if (child == null)
		{
			child = new ObjectIdentifierValue(this, arc);
			children.put(arc, child);
		}
		return child;
	}

	public ObjectIdentifierValue getChildByValue(int arc)
	{
		return children.get(arc);
	}

	public Collection<ObjectIdentifierValue> getChildren()
	{
		return children.values();
	}

	public ObjectIdentifierValue getParent()
	{
		return parent;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * The first symbol that named this OID.
	 */
	public MibValueSymbol getSymbol()
	{
		return symbol;
	}

	public void setSymbol(MibValueSymbol symbol)
	{
		if (this.symbol == null)
		{
			this.symbol = symbol;
		}
	}

	/**
	 * Drops the symbol if it is the given one (when its module is unloaded).
	 */
	public void clearSymbol(MibValueSymbol aSymbol)
	{
		if (symbol == aSymbol)
		{
			symbol = null;
		}
	}

	@Override
	public String getName()
	{
		return symbol != null ? symbol.getName() : toString();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof ObjectIdentifierValue && obj.toString().equals(toString());
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	@Override
	public String toString()
	{
		if (string == null)
		{
			string = parent == null ? String.valueOf(value) : parent.toString() + "." + value;
		}
		return string;
	}
}
