// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;

/**
 * SEQUENCE OF Entry: the syntax of a table.
 */
public class SequenceOfType extends MibType
{
	private final MibType elementType;

	public SequenceOfType(MibType elementType)
	{
		super("SEQUENCE OF", MibTypeTag.SEQUENCE);
		this.elementType = elementType;
	}

	public MibType getElementType()
	{
		return elementType;
	}
}
