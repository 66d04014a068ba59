// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;

/**
 * OCTET STRING (also the base of BITS and of the SMI string types such as IpAddress).
 */
public class StringType extends MibType
{
	private Constraint constraint;

	public StringType(MibTypeTag tag, Constraint constraint)
	{
		super("OCTET STRING", tag);
		this.constraint = constraint;
	}

	public boolean hasConstraint()
	{
		return constraint != null;
	}

	public Constraint getConstraint()
	{
		return constraint;
	}

	/**
	 * A copy with another constraint (a type reference with its own SIZE).
	 */
	public StringType withConstraint(Constraint aConstraint)
	{
		StringType copy = (StringType) copy();
		copy.constraint = aConstraint;
		return copy;
	}
}
