// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble.type;

/**
 * A range of allowed values, "lower..upper".
 */
public class ValueRangeConstraint implements Constraint
{
	private final long lower;
	private final long upper;

	public ValueRangeConstraint(long lower, long upper)
	{
		this.lower = lower;
		this.upper = upper;
	}

	@Override
	public boolean isValid(long value)
	{
		return value >= lower && value <= upper;
	}

	@Override
	public String toString()
	{
		return lower + ".." + upper;
	}
}
