// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble.value;

import net.percederberg.mibble.MibValue;

/**
 * A numeric value, e.g. a bound of a constraint.
 */
public class NumberValue extends MibValue
{
	private final Number value;

	public NumberValue(Number value)
	{
		super(null);
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return value.toString();
	}
}
