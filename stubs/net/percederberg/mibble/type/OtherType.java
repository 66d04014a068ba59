// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;

/**
 * A type this parser only names (CHOICE, NULL, an unknown macro type).
 */
public class OtherType extends MibType
{
	public OtherType(String name, MibTypeTag tag)
	{
		super(name, tag);
	}
}
