// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble.type;

/**
 * A constraint on the values or sizes of a type.
 */
public interface Constraint
{
	/**
	 * Whether the number (a value, or a size for a size constraint) is allowed.
	 */
	boolean isValid(long value);
}
