// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble.snmp;

import net.percederberg.mibble.MibType;

/**
 * The TEXTUAL-CONVENTION macro: a named syntax with a display hint.
 */
public class SnmpTextualConvention extends MibType
{
	private final String displayHint;
	private final String description;
	private final MibType syntax;

	public SnmpTextualConvention(String displayHint, String description, MibType syntax)
	{
		super("TEXTUAL-CONVENTION", syntax == null ? null : syntax.getTag());
		this.displayHint = displayHint;
		this.description = description;
		this.syntax = syntax;
	}

	/**
	 * The DISPLAY-HINT, or null.
	 */
	public String getDisplayHint()
	{
		return displayHint;
	}

	public String getDescription()
	{
		return description;
	}

	public MibType getSyntax()
	{
		return syntax;
	}
}
