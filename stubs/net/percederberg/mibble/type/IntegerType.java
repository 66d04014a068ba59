// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble.type;

import java.util.LinkedHashMap;
import java.util.Map;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;

/**
 * INTEGER and the SMI integer types (Integer32, Counter32, Gauge32, TimeTicks, ...), with an
 * optional range and named values ("up(1), down(2)").
 */
public class IntegerType extends MibType
{
	private Constraint constraint;
	private Map<String, Long> namedValues;

	public IntegerType(MibTypeTag tag, Constraint constraint, Map<String, Long> namedValues)
	{
		super("INTEGER", tag);
		this.constraint = constraint;
		this.namedValues = namedValues == null ? new LinkedHashMap<String, Long>() : namedValues;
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
	 * The named values, by name, in their order in the MIB.
	 */
	public Map<String, Long> getNamedValues()
	{
		return namedValues;
	}

	public IntegerType withRestrictions(Constraint aConstraint, Map<String, Long> someNamedValues)
	{
		IntegerType copy = (IntegerType) copy();
		if (aConstraint != null)
		{
			copy.constraint = aConstraint;
		}
		if (someNamedValues != null && !someNamedValues.isEmpty())
		{
			copy.namedValues = someNamedValues;
		}
		return copy;
	}
}
