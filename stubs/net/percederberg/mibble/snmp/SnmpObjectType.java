// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble.snmp;

import java.util.ArrayList;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibValue;

/**
 * The OBJECT-TYPE macro: syntax, units, access, status, description, and for table entries the
 * INDEX or AUGMENTS clause.
 */
public class SnmpObjectType extends MibType
{
	private MibType syntax;
	private final String units;
	private final SnmpAccess access;
	private final String status;
	private final String description;
	private final ArrayList<SnmpIndex> index;
	private final MibValue augments;

	public SnmpObjectType(MibType syntax, String units, SnmpAccess access, String status, String description, ArrayList<SnmpIndex> index, MibValue augments)
	{
		super("OBJECT-TYPE", null);
		this.syntax = syntax;
		this.units = units;
		this.access = access;
		this.status = status;
		this.description = description;
		this.index = index == null ? new ArrayList<SnmpIndex>() : index;
		this.augments = augments;
	}

	public MibType getSyntax()
	{
		return syntax;
	}

	public String getUnits()
	{
		return units;
	}

	public SnmpAccess getAccess()
	{
		return access;
	}

	/**
	 * The status is a plain string in this stub, such as "current", where mibble's getStatus
	 * returns an SnmpStatus object.
	 */
	public String getStatus()
	{
		return status;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * The INDEX elements, empty when there is none.
	 */
	public ArrayList<SnmpIndex> getIndex()
	{
		return index;
	}

	/**
	 * The OID value of the augmented entry, or null.
	 */
	public MibValue getAugments()
	{
		return augments;
	}
}
