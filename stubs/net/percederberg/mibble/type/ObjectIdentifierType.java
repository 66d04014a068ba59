// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;

/**
 * OBJECT IDENTIFIER (also the type of plain OID assignments and of the SMI macros that only name
 * an OID, such as MODULE-IDENTITY).
 */
public class ObjectIdentifierType extends MibType
{
	public ObjectIdentifierType()
	{
		this("OBJECT IDENTIFIER");
	}

	public ObjectIdentifierType(String name)
	{
		super(name, MibTypeTag.OBJECT_IDENTIFIER);
	}
}
