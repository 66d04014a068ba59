// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble.type;

import java.util.ArrayList;

/**
 * "SIZE (...)": the allowed lengths, as a list of value and range constraints.
 */
public class SizeConstraint implements Constraint
{
	private final ArrayList<Constraint> values;

	public SizeConstraint(ArrayList<Constraint> values)
	{
		this.values = values;
	}

	/**
	 * The alternatives of the size, e.g. one ValueConstraint for "SIZE (6)".
	 */
	public ArrayList getValues()
	{
		return values;
	}

	@Override
	public boolean isValid(long size)
	{
		for (Constraint each : values)
		{
			if (each.isValid(size))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString()
	{
		return "SIZE (" + new CompoundConstraint(values) + ")";
	}
}
