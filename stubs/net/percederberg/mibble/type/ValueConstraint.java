// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble.type;

/**
 * A single allowed value; its string form is the value.
 */
public class ValueConstraint implements Constraint
{
	private final long value;

	public ValueConstraint(long value)
	{
		this.value = value;
	}

	@Override
	public boolean isValid(long aValue)
	{
		return aValue == value;
	}

	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
