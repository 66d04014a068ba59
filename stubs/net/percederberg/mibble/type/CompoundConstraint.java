// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble.type;

import java.util.ArrayList;

/**
 * Alternatives, "a | b..c": a value is allowed when any of them allows it.
 */
public class CompoundConstraint implements Constraint
{
	private final ArrayList<Constraint> constraints;

	public CompoundConstraint(ArrayList<Constraint> constraints)
	{
		this.constraints = constraints;
	}

	public ArrayList<Constraint> getConstraintList()
	{
		return constraints;
	}

	@Override
	public boolean isValid(long value)
	{
		for (Constraint each : constraints)
		{
			if (each.isValid(value))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (Constraint each : constraints)
		{
			sb.append(sb.length() > 0 ? " | " : "").append(each);
		}
		return sb.toString();
	}
}
