// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble;

/**
 * ASN.1 tag of a type: its category (universal, application, context-specific, private) and its
 * number. For the SNMP types, category &lt;&lt; 6 | value is the BER type byte.
 */
public class MibTypeTag
{
	public static final int UNIVERSAL_CATEGORY = 0;
	public static final int APPLICATION_CATEGORY = 1;
	public static final int CONTEXT_SPECIFIC_CATEGORY = 2;
	public static final int PRIVATE_CATEGORY = 3;

	public static final MibTypeTag INTEGER = new MibTypeTag(UNIVERSAL_CATEGORY, 2);
	public static final MibTypeTag OCTET_STRING = new MibTypeTag(UNIVERSAL_CATEGORY, 4);
	public static final MibTypeTag NULL = new MibTypeTag(UNIVERSAL_CATEGORY, 5);
	public static final MibTypeTag OBJECT_IDENTIFIER = new MibTypeTag(UNIVERSAL_CATEGORY, 6);
	public static final MibTypeTag SEQUENCE = new MibTypeTag(UNIVERSAL_CATEGORY, 16);

	private final int category;
	private final int value;

	public MibTypeTag(int category, int value)
	{
		this.category = category;
		this.value = value;
	}

	public int getCategory()
	{
		return category;
	}

	public int getValue()
	{
		return value;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof MibTypeTag && ((MibTypeTag) obj).category == category && ((MibTypeTag) obj).value == value;
	}

	@Override
	public int hashCode()
	{
		return category * 31 + value;
	}

	@Override
	public String toString()
	{
		String[] names = { "UNIVERSAL", "APPLICATION", "CONTEXT", "PRIVATE" };
		return "[" + names[category] + " " + value + "]";
	}
}
