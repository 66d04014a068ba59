// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble.type;

import java.util.LinkedHashMap;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;

/**
 * SEQUENCE { name Type, ... }: the syntax of a table entry.
 */
public class SequenceType extends MibType
{
	private final LinkedHashMap<String, MibType> elements;

	public SequenceType(LinkedHashMap<String, MibType> elements)
	{
		super("SEQUENCE", MibTypeTag.SEQUENCE);
		this.elements = elements;
	}

	public LinkedHashMap<String, MibType> getElements()
	{
		return elements;
	}
}
