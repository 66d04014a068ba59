// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.percederberg.mibble.MibParser.TypeAssignment;
import net.percederberg.mibble.MibParser.TypeDef;
import net.percederberg.mibble.MibParser.ValueAssignment;
import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpIndex;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpTextualConvention;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.ObjectIdentifierType;
import net.percederberg.mibble.type.OtherType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.ObjectIdentifierValue;

/**
 * A loaded MIB module: its imports and its symbols, resolved against the modules it imports
 * (names missing from them are looked up in every module of the loader, then among the SMI base
 * types).
 */
public class Mib
{
	private final MibLoader loader;
	private final MibParser.Module module;
	private final File file;
	private final List<MibImport> imports = new ArrayList<MibImport>();
	private final LinkedHashMap<String, MibSymbol> symbols = new LinkedHashMap<String, MibSymbol>();
	private final Map<String, MibValueSymbol> symbolsByOid = new HashMap<String, MibValueSymbol>();
	private final Map<String, TypeAssignment> typeDefs = new HashMap<String, TypeAssignment>();
	private final Map<String, ValueAssignment> valueDefs = new HashMap<String, ValueAssignment>();
	private final Set<String> resolving = new HashSet<String>();
	private final Set<String> resolved = new HashSet<String>();

	Mib(MibLoader loader, MibParser.Module module, File file)
	{
		this.loader = loader;
		this.module = module;
		this.file = file;
		for (Map.Entry<String, List<String>> each : module.imports.entrySet())
		{
			imports.add(new MibImport(each.getKey(), each.getValue()));
		}
		for (TypeAssignment each : module.types)
		{
			typeDefs.put(each.name, each);
			symbols.put(each.name, new MibTypeSymbol(this, each.name, null));
		}
		for (ValueAssignment each : module.values)
		{
			valueDefs.put(each.name, each);
			symbols.put(each.name, new MibValueSymbol(this, each.name, null, null));
		}
	}

	public String getName()
	{
		return module.name;
	}

	/**
	 * The file the module was read from, or null for a class path resource.
	 */
	public File getFile()
	{
		return file;
	}

	public MibLoader getLoader()
	{
		return loader;
	}

	public Collection<MibImport> getAllImports()
	{
		return imports;
	}

	public MibImport getImport(String name)
	{
		for (MibImport each : imports)
		{
			if (each.getName().equals(name))
			{
				return each;
			}
		}
		return null;
	}

	public Collection<MibSymbol> getAllSymbols()
	{
		return symbols.values();
	}

	public MibSymbol getSymbol(String name)
	{
		return symbols.get(name);
	}

	/**
	 * The value symbol of this module at exactly that OID, or null.
	 */
	public MibValueSymbol getSymbolByValue(String oid)
	{
		return symbolsByOid.get(oid);
	}

	/**
	 * The value symbol of this module at that OID or at its nearest enclosing OID, or null.
	 */
	public MibValueSymbol getSymbolByOid(String oid)
	{
		String current = oid;
		while (current != null && !current.isEmpty())
		{
			MibValueSymbol symbol = symbolsByOid.get(current);
			if (symbol != null)
			{
				return symbol;
			}
			int dot = current.lastIndexOf('.');
			current = dot < 0 ? null : current.substring(0, dot);
		}
		return null;
	}

	/**
	 * Removes this module's symbols from the OID tree.
	 */
	void unlink()
	{
		for (MibValueSymbol each : symbolsByOid.values())
		{
			((ObjectIdentifierValue) each.getValue()).clearSymbol(each);
		}
	}

	void resolve()
	{
		for (MibImport each : imports)
		{
			each.setMib(loader.getMib(each.getName()));
		}
		for (ValueAssignment each : module.values)
		{
			resolveOid(each.name);
		}
		for (TypeAssignment each : module.types)
		{
			resolveTypeSymbol((MibTypeSymbol) symbols.get(each.name));
		}
		for (ValueAssignment each : module.values)
		{
			MibValueSymbol symbol = (MibValueSymbol) symbols.get(each.name);
			symbol.setType(createValueType(each));
		}
	}

	/**
	 * The symbol of that name seen from this module: its own, an imported one, or one of any
	 * loaded module.
	 */
	private MibSymbol findSymbol(String name)
	{
		MibSymbol own = symbols.get(name);
		if (own != null)
		{
			return own;
		}
		for (MibImport each : imports)
		{
			if (each.getMib() != null && each.getAllSymbolNames().contains(name))
			{
				MibSymbol imported = each.getMib().getSymbol(name);
				if (imported != null)
				{
					return imported;
				}
			}
		}
		return loader.findSymbol(name, this);
	}

	ObjectIdentifierValue resolveOid(String name)
	{
		MibValueSymbol symbol = (MibValueSymbol) symbols.get(name);
		if (symbol.getValue() != null || resolved.contains(name) || resolving.contains(name))
		{
			return (ObjectIdentifierValue) symbol.getValue();
		}
		resolving.add(name);
		try
		{
			ObjectIdentifierValue current = null;
			for (Object component : valueDefs.get(name).oid)
			{
				if (component instanceof Long)
				{
					int arc = ((Long) component).intValue();
					current = current == null ? loader.getRoot(arc) : current.getOrCreateChild(arc);
				}
				else if (current == null)
				{
					current = findOid((String) component);
				}
				if (current == null)
				{
					return null;
				}
			}
			if (current != null)
			{
				current.setSymbol(symbol);
				symbol.setValue(current);
				symbolsByOid.put(current.toString(), symbol);
			}
			return current;
		}
		finally
		{
			resolving.remove(name);
			resolved.add(name);
		}
	}

	private ObjectIdentifierValue findOid(String name)
	{
		MibSymbol symbol = findSymbol(name);
		if (symbol instanceof MibValueSymbol)
		{
			if (symbol.getMib() == this)
			{
				return resolveOid(name);
			}
			return (ObjectIdentifierValue) ((MibValueSymbol) symbol).getValue();
		}
		if (name.equals("ccitt"))
		{
			return loader.getRoot(0);
		}
		if (name.equals("iso"))
		{
			return loader.getRoot(1);
		}
		if (name.equals("joint-iso-ccitt"))
		{
			return loader.getRoot(2);
		}
		return null;
	}

	MibType resolveTypeSymbol(MibTypeSymbol symbol)
	{
		if (symbol.getType() != null || resolving.contains("type " + symbol.getName()))
		{
			return symbol.getType();
		}
		resolving.add("type " + symbol.getName());
		try
		{
			TypeAssignment def = typeDefs.get(symbol.getName());
			MibType type = resolveType(def.type);
			if (def.textualConvention)
			{
				type = new SnmpTextualConvention(def.displayHint, def.description, type);
			}
			symbol.setType(type);
			return type;
		}
		finally
		{
			resolving.remove("type " + symbol.getName());
		}
	}

	private MibType resolveType(TypeDef def)
	{
		if (def == null)
		{
			return null;
		}
		if (def.kind.equals("TAGGED"))
		{
			MibType inner = resolveType(def.inner).copy();
			inner.setTag(new MibTypeTag(def.tagCategory, def.tagNumber));
			return inner;
		}
		if (def.kind.equals("OCTET"))
		{
			return new StringType(MibTypeTag.OCTET_STRING, def.constraint);
		}
		if (def.kind.equals("BITS"))
		{
			// BITS becomes a plain OCTET STRING with no constraint in this stub, whereas mibble
			// has its own BitSetType for BITS syntax.
			return new StringType(MibTypeTag.OCTET_STRING, null);
		}
		if (def.kind.equals("OID"))
		{
			return new ObjectIdentifierType();
		}
		if (def.kind.equals("NULL"))
		{
			// NULL is an OtherType named "NULL" in this stub, whereas mibble gives such a syntax
			// its NullType.
			return new OtherType("NULL", MibTypeTag.NULL);
		}
		if (def.kind.equals("CHOICE"))
		{
			// A CHOICE keeps no alternatives in this stub: it is an OtherType named "CHOICE" with
			// no tag, whereas mibble builds a ChoiceType holding each alternative's type.
			return new OtherType("CHOICE", null);
		}
		if (def.kind.equals("INTEGER"))
		{
			return new IntegerType(MibTypeTag.INTEGER, def.constraint, def.namedValues);
		}
		if (def.kind.equals("SEQUENCE"))
		{
			LinkedHashMap<String, MibType> elements = new LinkedHashMap<String, MibType>();
			for (Map.Entry<String, TypeDef> each : def.fields.entrySet())
			{
				elements.put(each.getKey(), resolveType(each.getValue()));
			}
			return new SequenceType(elements);
		}
		if (def.kind.equals("SEQUENCEOF"))
		{
			return new SequenceOfType(resolveType(def.inner));
		}
		MibType referenced = resolveReference(def.ref);
		if (referenced instanceof StringType && def.constraint != null)
		{
			return ((StringType) referenced).withConstraint(def.constraint);
		}
		if (referenced instanceof IntegerType)
		{
			return ((IntegerType) referenced).withRestrictions(def.constraint, def.namedValues);
		}
		return referenced;
	}

	/**
	 * The type behind a type name, as reached through that name.
	 */
	private MibType resolveReference(String name)
	{
		MibSymbol symbol = findSymbol(name);
		if (symbol instanceof MibTypeSymbol)
		{
			MibTypeSymbol typeSymbol = (MibTypeSymbol) symbol;
			MibType base = typeSymbol.getMib().resolveTypeSymbol(typeSymbol);
			if (base instanceof SnmpTextualConvention)
			{
				base = ((SnmpTextualConvention) base).getSyntax();
			}
			if (base != null)
			{
				return base.createReference(typeSymbol);
			}
		}
		MibType builtin = createBaseType(name);
		if (builtin != null)
		{
			return builtin.createReference(new MibTypeSymbol(null, name, builtin));
		}
		return new OtherType(name, null);
	}

	/**
	 * The SMI base types, for modules whose SNMPv2-SMI or RFC1155-SMI import is not at hand.
	 */
	private static MibType createBaseType(String name)
	{
		if (name.equals("Integer32"))
		{
			return new IntegerType(MibTypeTag.INTEGER, new ValueRangeConstraint(Integer.MIN_VALUE, Integer.MAX_VALUE), null);
		}
		// The counters, gauges, TimeTicks and Counter64 below get only their APPLICATION tag, with
		// no value range, whereas SNMPv2-SMI and RFC1155-SMI limit them to 0..4294967295, and
		// Counter64 to 0..18446744073709551615.
		if (name.equals("Counter32") || name.equals("Counter"))
		{
			return new IntegerType(new MibTypeTag(MibTypeTag.APPLICATION_CATEGORY, 1), null, null);
		}
		if (name.equals("Gauge32") || name.equals("Gauge") || name.equals("Unsigned32"))
		{
			return new IntegerType(new MibTypeTag(MibTypeTag.APPLICATION_CATEGORY, 2), null, null);
		}
		if (name.equals("TimeTicks"))
		{
			return new IntegerType(new MibTypeTag(MibTypeTag.APPLICATION_CATEGORY, 3), null, null);
		}
		if (name.equals("Counter64"))
		{
			return new IntegerType(new MibTypeTag(MibTypeTag.APPLICATION_CATEGORY, 6), null, null);
		}
		if (name.equals("IpAddress") || name.equals("NetworkAddress"))
		{
			java.util.ArrayList<net.percederberg.mibble.type.Constraint> size = new java.util.ArrayList<net.percederberg.mibble.type.Constraint>();
			size.add(new ValueConstraint(4));
			return new StringType(new MibTypeTag(MibTypeTag.APPLICATION_CATEGORY, 0), new net.percederberg.mibble.type.SizeConstraint(size));
		}
		if (name.equals("Opaque"))
		{
			return new StringType(new MibTypeTag(MibTypeTag.APPLICATION_CATEGORY, 4), null);
		}
		return null;
	}

	private MibType createValueType(ValueAssignment def)
	{
		if (def.macro.equals("OBJECT IDENTIFIER"))
		{
			return new ObjectIdentifierType();
		}
		if (!def.macro.equals("OBJECT-TYPE"))
		{
			// Other macros, such as MODULE-IDENTITY, NOTIFICATION-TYPE or OBJECT-GROUP, yield only
			// an object identifier type carrying the macro name in this stub, whereas mibble gives
			// them their own SNMP types with their clauses.
			return new ObjectIdentifierType(def.macro);
		}
		java.util.ArrayList<SnmpIndex> index = new java.util.ArrayList<SnmpIndex>();
		for (int i = 0; i < def.index.size(); i++)
		{
			String indexName = def.index.get(i);
			MibSymbol indexSymbol = indexName.contains(" ") ? null : findSymbol(indexName);
			if (indexSymbol instanceof MibValueSymbol)
			{
				index.add(new SnmpIndex(def.implied.get(i), ((MibValueSymbol) indexSymbol).getValue(), null));
			}
			else
			{
				TypeDef typeDef = new TypeDef();
				typeDef.kind = indexName.equals("INTEGER") ? "INTEGER" : indexName.startsWith("OCTET") ? "OCTET" : indexName.startsWith("OBJECT") ? "OID" : "REF";
				typeDef.ref = indexName;
				index.add(new SnmpIndex(def.implied.get(i), null, resolveType(typeDef)));
			}
		}
		MibValue augments = null;
		if (def.augments != null)
		{
			MibSymbol augmented = findSymbol(def.augments);
			if (augmented instanceof MibValueSymbol)
			{
				augments = ((MibValueSymbol) augmented).getValue();
			}
		}
		SnmpAccess access = def.access == null ? null : SnmpAccess.forName(def.access);
		return new SnmpObjectType(resolveType(def.syntax), def.units, access, def.status, def.description, index, augments);
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
