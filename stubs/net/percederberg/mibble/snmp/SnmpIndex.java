// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble.snmp;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibValue;

/**
 * One element of an INDEX clause: the index object (its OID value), or a bare type in SMIv1
 * tables, possibly IMPLIED.
 */
public class SnmpIndex
{
	private final boolean implied;
	private final MibValue value;
	private final MibType type;

	public SnmpIndex(boolean implied, MibValue value, MibType type)
	{
		this.implied = implied;
		this.value = value;
		this.type = type;
	}

	public boolean isImplied()
	{
		return implied;
	}

	/**
	 * The OID value of the index object, or null for a bare type.
	 */
	public MibValue getValue()
	{
		return value;
	}

	public MibType getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return (implied ? "IMPLIED " : "") + (value != null ? value.toString() : String.valueOf(type));
	}
}
