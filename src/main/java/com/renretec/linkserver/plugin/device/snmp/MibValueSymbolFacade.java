/*
 * Wraps a Mibble MibValueSymbol and answers what SNMP table handling needs: its OID, its column
 * symbols, its index and AUGMENTS relations, and its value syntax. Column lookup assumes a table's
 * first child is its entry and that the entry's children are the columns. Columns of a table this
 * one augments come first and are resolved recursively; that table is found from an AUGMENTS
 * clause or from an index pointing outside this table. The table's own columns follow. The syntax
 * tag is also turned into the BER type code SNMP4J uses to create an empty Variable of the
 * matching kind.
 */
package com.renretec.linkserver.plugin.device.snmp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibImport;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;
import net.percederberg.mibble.MibValue;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpIndex;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import org.apache.log4j.Logger;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.Variable;

public class MibValueSymbolFacade
{
	private final MibValueSymbol symbol;
	

	

	public static MibValueSymbolFacade create(ObjectIdentifierValue value)
	{
		MibValueSymbol mibValueSymbol = value.getSymbol();
		return new MibValueSymbolFacade(mibValueSymbol);
	}
	

	/**
	 * A null symbol is accepted here and only logged at debug level.
	 */
	public MibValueSymbolFacade(MibValueSymbol aSymbol)
	{
		if (aSymbol == null)
		{
			SnmpLog.building().debug("Creating a null MibValueSymbol instance");
		}
		
		symbol = aSymbol;
	}
	

	
	
	
	public MibValue getValue()
	{
		return symbol.getValue();
	}
	
	
	
	public String getOidString()
	{
		return getValue().toString();
	}
	
	
	/**
	 * Returns null rather than throwing when the symbol's type is not an SnmpObjectType.
	 */
	public SnmpObjectType getType()
	{
		return symbol.getType() instanceof SnmpObjectType ? (SnmpObjectType) symbol.getType() : null;
	}
	
	
	public String getName()
	{
		return symbol.getName();
	}
	
	
	public MibValueSymbol getSymbol()
	{
		return symbol;
	}
	
	
	/**
	 * Takes the children of the first child, the entry, and gives an empty list when there is no
	 * child; the Arrays.asList result is fixed-size, which is why getAllFieldSymbols appends it
	 * rather than adding to it.
	 */
	public List<MibValueSymbol> getOwnFields()
	{
		MibValueSymbolFacade entriesSymbol = getEntriesSymbol();
		if (entriesSymbol == null)
		{
			return new LinkedList<MibValueSymbol>();
		}
		
		MibValueSymbol[] fieldSymbols = entriesSymbol.getChildren();
		return Arrays.asList(fieldSymbols);
	}
	
	
	private MibValueSymbol[] getChildren()
	{
		return symbol.getChildren();
	}
	
	
	public MibValueSymbolFacade getEntriesSymbol()
	{
		if (symbol.getChildCount() < 1)
		{
			SnmpLog.building().warn("Symbol " + this + " appears to have no children while extracting entries symbol");
			return null;
		}
		
		return new MibValueSymbolFacade(symbol.getChild(0));
	}
	
	
	/**
	 * Returns the augmented table's full column list, which itself includes whatever that table
	 * augments; a table whose augmented symbol has its own name is stopped here to avoid recursing
	 * into itself.
	 */
	public List<MibValueSymbol> getAugmentedFields()
	{
		MibValueSymbolFacade augmentedSymbol = getAugmentedSymbol();
		if (augmentedSymbol == null)
		{
			return new LinkedList<MibValueSymbol>();
		}
		else if (augmentedSymbol.getName().equals(getName()))
		{
			SnmpLog.building().debug("Symbol " + getName() + " augments itself!");
			return new LinkedList<MibValueSymbol>();
		}
		else
		{
			return augmentedSymbol.getAllFieldSymbols();
		}
	}
	
	
	/**
	 * An AUGMENTS clause on the entry takes precedence; a foreign index is consulted only when
	 * there is none.
	 */
	public MibValueSymbolFacade getAugmentedSymbol()
	{
		MibValueSymbolFacade augment = getImplicitAugmentedSymbol();
		if (augment != null)
		{
			return augment;
		}
		
		return extractAugmentedSymbolFromIndex();
	}
	
	
	/**
	 * Only the first foreign index counts, and any extra ones are just logged. Its value is a
	 * column OID, its parent is that column's entry, and obtainParentOf then maps the entry to the
	 * table that owns it.
	 */
	public MibValueSymbolFacade extractAugmentedSymbolFromIndex()
	{
		List<SnmpIndex> foreignIndices = getExternalIndices();
		if (foreignIndices.isEmpty())
		{
			return null;
		}
		
		if (foreignIndices.size() > 1)
		{
			SnmpLog.building().debug("MIB value symbol has several foreign indices: " + foreignIndices);
		}
		
		MibValue augmentedIndex = foreignIndices.get(0).getValue();
		if (augmentedIndex == null)
		{
			return null;
		}
		
		ObjectIdentifierValue augmentValue = ((ObjectIdentifierValue) augmentedIndex).getParent();
		return obtainParentOf(augmentValue.toString());
	}
	
	
	/**
	 * The AUGMENTS value names an entry, which obtainParentOf maps to its owning table, matching
	 * what extractAugmentedSymbolFromIndex produces.
	 */
	public MibValueSymbolFacade getImplicitAugmentedSymbol()
	{
		if (symbol.getChildCount() < 1)
		{
			SnmpLog.building().warn("Symbol " + this + " appears to have no children while extracting augmented symbol");
			return null;
		}
		
		// Some scepticism about this behaviour
		MibValueSymbol childSymbol = null;
		try
		{
			childSymbol = symbol.getChild(0);
		}
		catch (IndexOutOfBoundsException ex)
		{
			return null;
		}
		
		MibValue augmentValue = ((SnmpObjectType) childSymbol.getType()).getAugments();
		if (augmentValue == null)
		{
			return null;
		}
		
		return obtainParentOf(augmentValue.toString());
	}
	
	
	/**
	 * Given an entry OID this yields the enclosing table, since it returns the parent of the found
	 * symbol; null when the OID is in neither this MIB nor its imports.
	 */
	private MibValueSymbolFacade obtainParentOf(String oidString)
	{
		MibValueSymbol baseSymbol = getSymbolByValue(oidString);
		
		if (baseSymbol == null)
		{
			SnmpLog.building().debug("Symbol " + oidString + " (as AUGMENT for " + getName() + ") was not found in " + getMib().getName());
			return null;
		}
		
		return new MibValueSymbolFacade(baseSymbol.getParent());
	}
	
	
	/**
	 * Searches this symbol's own MIB first, then each imported MIB in the order getAllImports
	 * gives, and returns the first match.
	 */
	private MibValueSymbol getSymbolByValue(String oidString)
	{
		MibValueSymbol foundSymbol = getMib().getSymbolByValue(oidString);
		if (foundSymbol != null)
		{
			return foundSymbol;
		}
		
		Collection<MibImport> imports = getMib().getAllImports();
		
		for (MibImport eachImport : imports)
		{
			Mib importedMib = eachImport.getMib();
			foundSymbol = importedMib.getSymbolByValue(oidString);
			
			if (foundSymbol != null)
			{
				return foundSymbol;
			}
		}
		
		return null;
	}
	
	
	private Mib getMib()
	{
		return symbol.getMib();
	}
	
	
	/**
	 * An index is foreign when its OID does not start with this table's OID plus a dot. For table
	 * 1.2.3, index 1.2.3.1.1 is its own, while 1.2.30.1.1 is foreign; the trailing dot keeps the
	 * second from matching. Null indices and indices without a value are skipped.
	 */
	public List<SnmpIndex> getExternalIndices()
	{
		List<SnmpIndex> foreignIndices = new LinkedList<SnmpIndex>();
		
		for (SnmpIndex index : getIndex())
		{
			if (index == null)
			{
				SnmpLog.building().debug("Null index detected in " + this);
				
				continue;
			}
			else if (index.getValue() == null)
			{
				SnmpLog.building().debug("Null value in index " + index + "" + this);
				
				continue;
			}
			
			if (!index.getValue().toString().startsWith(getOidString() + "."))
			{
				foreignIndices.add(index);
			}
		}
		
		return foreignIndices;
	}
	
	
	/**
	 * The INDEX clause is read from the entry's type, not from this symbol's; getIndices reads
	 * this symbol's own type instead.
	 */
	private ArrayList<SnmpIndex> getIndex()
	{
		MibValueSymbolFacade entriesSymbol = getEntriesSymbol();
		if (entriesSymbol == null)
		{
			return new ArrayList<SnmpIndex>();
		}
		
		return entriesSymbol.getType().getIndex();
	}
	
	
	/**
	 * Augmented columns come first, then own columns. The list returned by getAugmentedFields is
	 * always a LinkedList created in these methods, never the fixed-size list from getOwnFields,
	 * so appending to it works.
	 */
	public List<MibValueSymbol> getAllFieldSymbols()
	{
		List<MibValueSymbol> allFields = getAugmentedFields();
		
		allFields.addAll(getOwnFields());
		
		return allFields;
	}
	
	
	/**
	 * Empty for symbols Mibble does not report as tables, so column lookup is never attempted on
	 * them.
	 */
	public List<MibValueSymbolFacade> getAllFields()
	{
		List<MibValueSymbolFacade> allFields = new LinkedList<MibValueSymbolFacade>();
		
		if (!isTable())
		{
			return allFields;
		}
		
		for (MibValueSymbol each : getAllFieldSymbols())
		{
			allFields.add(new MibValueSymbolFacade(each));
		}
		
		return allFields;
	}
	
	
	public boolean isTable()
	{
		return symbol.isTable();
	}
	
	
	/**
	 * Linear search over all columns, augmented ones first; the first name match wins, and null is
	 * returned if none matches.
	 */
	public MibValueSymbolFacade getFieldNamed(String fieldName)
	{
		for (MibValueSymbol each : getAllFieldSymbols())
		{
			if (each.getName().equals(fieldName))
			{
				return new MibValueSymbolFacade(each);
			}
		}
		
		return null;
	}
	
	
	public MibValueSymbolFacade getParent()
	{
		MibValueSymbol parent = symbol.getParent();
		if (parent == null)
		{
			return null;
		}
		
		return new MibValueSymbolFacade(parent);
	}
	
	
	public String toString()
	{
		return getName().toString();
	}
	
	
	public MibType getSyntax()
	{
		SnmpObjectType type = getType();
		if (type == null)
		{
			SnmpLog.building().warn("No syntax for symbol " + getName() + " as it is not OBJECT TYPE");
			return null;
		}
		
		return type.getSyntax();
	}
	
	
	public MibTypeTag getTag()
	{
		MibType syntax = getSyntax();
		if (syntax == null)
		{
			SnmpLog.building().warn("Symbol " + getName() + " has no tag");
			return null;
		}
		
		return syntax.getTag();
	}
	
	
	public int getSyntaxTagValue()
	{
		MibTypeTag tag = getTag();
		if (tag == null)
		{
			return -1;
		}
		
		return tag.getValue();
	}
	
	
	/**
	 * Combines the tag as category << 6 | value: category 1 with value 2 gives 64 | 2 = 66.
	 * Returns -1 when the symbol has no tag.
	 */
	public int getBerEncodedType()
	{
		MibTypeTag tag = getTag();
		if (tag == null)
		{
			return -1;
		}
		
		return tag.getCategory() << 6 | tag.getValue();
	}
	
	
	/**
	 * Yields a number only for a string syntax whose constraint is a SizeConstraint with exactly
	 * one element. That element's class must equal ValueConstraint exactly, so subclasses fail the
	 * equals check, and its text must parse as an integer. Every other case, including a failed
	 * cast, returns null.
	 */
	public Integer getSizeConstraint()
	{
		StringType stringSyntaxType = getStringSyntaxTypeOrNull();
		
		if (stringSyntaxType == null)
		{
			return null;
		}
		
		if (!stringSyntaxType.hasConstraint())
		{
			return null;
		}
		
		try
		{
			SizeConstraint sizeConstraint = (SizeConstraint) stringSyntaxType.getConstraint();
			
			ArrayList constraintValues = sizeConstraint.getValues();
			
			if (constraintValues.size() != 1)
			{
				return null;
			}
			
			Object constraintValue = constraintValues.get(0);
			Class<? extends Object> constraintClass = constraintValue.getClass();
			
			if (!constraintClass.equals(ValueConstraint.class))
			{
				return null;
			}
			
			try
			{
				return new Integer(((ValueConstraint) constraintValue).toString());
			}
			catch (NumberFormatException ex)
			{
			}
			
			return null;
		}
		catch (ClassCastException ex)
		{
			return null;
		}
	}
	
	
	/**
	 * A null syntax casts without error, so it also yields null.
	 */
	public StringType getStringSyntaxTypeOrNull()
	{
		MibType syntaxType = getSyntax();
		StringType stringSyntaxType = null;
		
		try
		{
			stringSyntaxType = (StringType) syntaxType;
		}
		catch (ClassCastException ex)
		{
			stringSyntaxType = null;
		}
		
		return stringSyntaxType;
	}
	
	
	/**
	 * Hands the BER code to SNMP4J; when SNMP4J rejects it with IllegalArgumentException, null is
	 * returned after debug logging.
	 */
	public Variable createVariable()
	{
		int syntaxCode = getBerEncodedType();
		
		try
		{
			return AbstractVariable.createFromSyntax(syntaxCode);
		}
		catch (IllegalArgumentException ex)
		{
			Logger.getLogger("").debug("Unable to build variable from symbol  " + this, ex);
			return null;
		}
	}
	
	
	/**
	 * Reads the index from this symbol's own type, unlike getIndex, which reads the entry's.
	 */
	public ArrayList<SnmpIndex> getIndices()
	{
		return ((SnmpObjectType) symbol.getType()).getIndex();
	}
}
