// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble.snmp;

/**
 * MAX-ACCESS (or SMIv1 ACCESS) of an object type.
 */
public class SnmpAccess
{
	public static final SnmpAccess NOT_ACCESSIBLE = new SnmpAccess("not-accessible", false, false);
	public static final SnmpAccess ACCESSIBLE_FOR_NOTIFY = new SnmpAccess("accessible-for-notify", false, false);
	public static final SnmpAccess READ_ONLY = new SnmpAccess("read-only", true, false);
	public static final SnmpAccess READ_WRITE = new SnmpAccess("read-write", true, true);
	public static final SnmpAccess READ_CREATE = new SnmpAccess("read-create", true, true);
	public static final SnmpAccess WRITE_ONLY = new SnmpAccess("write-only", false, true);

	private final String name;
	private final boolean readable;
	private final boolean writable;

	private SnmpAccess(String name, boolean readable, boolean writable)
	{
		this.name = name;
		this.readable = readable;
		this.writable = writable;
	}

	/**
	 * The access of that name, or null for an unknown one.
	 */
	public static SnmpAccess forName(String name)
	{
		for (SnmpAccess each : new SnmpAccess[] { NOT_ACCESSIBLE, ACCESSIBLE_FOR_NOTIFY, READ_ONLY, READ_WRITE, READ_CREATE, WRITE_ONLY })
		{
			if (each.name.equals(name))
			{
				return each;
			}
		}
		return null;
	}

	public boolean canRead()
	{
		return readable;
	}

	public boolean canWrite()
	{
		return writable;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
