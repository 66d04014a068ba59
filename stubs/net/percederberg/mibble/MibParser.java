// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.percederberg.mibble.MibTokenizer.Token;
import net.percederberg.mibble.type.CompoundConstraint;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;

/**
 * Parses the modules of a MIB file into their unresolved definitions: imports, type assignments
 * (plain types and TEXTUAL-CONVENTIONs) and OID value assignments (plain OBJECT IDENTIFIERs and
 * macros; OBJECT-TYPE clauses are read, other macros are only named). MACRO definitions are
 * skipped.
 */
class MibParser
{
	/**
	 * A type as written: a built-in type, a reference to a named type, a tagged type.
	 */
	static class TypeDef
	{
		String kind; // INTEGER, OCTET, OID, BITS, SEQUENCE, SEQUENCEOF, CHOICE, NULL, TAGGED, REF
		String ref;
		Constraint constraint;
		LinkedHashMap<String, Long> namedValues;
		LinkedHashMap<String, TypeDef> fields;
		TypeDef inner;
		int tagCategory;
		int tagNumber;
	}

	static class TypeAssignment
	{
		String name;
		TypeDef type;
		boolean textualConvention;
		String displayHint;
		String description;
	}

	static class ValueAssignment
	{
		String name;
		String macro;
		TypeDef syntax;
		String units;
		String access;
		String status;
		String description;
		List<String> index = new ArrayList<String>();
		List<Boolean> implied = new ArrayList<Boolean>();
		String augments;
		/** Components of the OID value: a name, a number, or "name(number)" as a number. */
		List<Object> oid = new ArrayList<Object>();
	}

	static class Module
	{
		String name;
		LinkedHashMap<String, List<String>> imports = new LinkedHashMap<String, List<String>>();
		List<TypeAssignment> types = new ArrayList<TypeAssignment>();
		List<ValueAssignment> values = new ArrayList<ValueAssignment>();
	}

	private final List<Token> tokens;
	private final String source;
	private int pos;

	MibParser(String text, String source)
	{
		this.tokens = MibTokenizer.tokenize(text);
		this.source = source;
	}

	List<Module> parse() throws MibLoaderException
	{
		List<Module> modules = new ArrayList<Module>();
		while (pos < tokens.size())
		{
			modules.add(parseModule());
		}
		if (modules.isEmpty())
		{
			throw new MibLoaderException(source + ": no MIB module found");
		}
		return modules;
	}

	private Token peek(int offset)
	{
		return pos + offset < tokens.size() ? tokens.get(pos + offset) : null;
	}

	private String peekText(int offset)
	{
		Token t = peek(offset);
		return t == null ? "" : t.text;
	}

	private Token next() throws MibLoaderException
	{
		if (pos >= tokens.size())
		{
			throw new MibLoaderException(source + ": unexpected end of file");
		}
		return tokens.get(pos++);
	}

	private void expect(String text) throws MibLoaderException
	{
		Token t = next();
		if (!t.text.equals(text))
		{
			throw error(t, "expected '" + text + "' but found '" + t.text + "'");
		}
	}

	private boolean accept(String text)
	{
		if (peekText(0).equals(text))
		{
			pos++;
			return true;
		}
		return false;
	}

	private MibLoaderException error(Token t, String message)
	{
		return new MibLoaderException(source + ":" + (t == null ? "EOF" : String.valueOf(t.line)) + ": " + message);
	}

	private Module parseModule() throws MibLoaderException
	{
		Module module = new Module();
		module.name = next().text;
		if (peekText(0).equals("{"))
		{
			skipBraces();
		}
		expect("DEFINITIONS");
		while (!accept("::="))
		{
			next();
		}
		expect("BEGIN");
		while (true)
		{
			Token t = peek(0);
			if (t == null)
			{
				throw error(null, "missing END of module " + module.name);
			}
			if (t.text.equals("END"))
			{
				pos++;
				return module;
			}
			if (t.text.equals("IMPORTS"))
			{
				pos++;
				parseImports(module);
			}
			else if (t.text.equals("EXPORTS"))
			{
				while (!next().text.equals(";"))
				{
				}
			}
			else
			{
				parseAssignment(module);
			}
		}
	}

	private void parseImports(Module module) throws MibLoaderException
	{
		List<String> names = new ArrayList<String>();
		while (true)
		{
			Token t = next();
			if (t.text.equals(";"))
			{
				return;
			}
			if (t.text.equals(","))
			{
				continue;
			}
			if (t.text.equals("FROM"))
			{
				String from = next().text;
				List<String> existing = module.imports.get(from);
				if (existing == null)
				{
					module.imports.put(from, names);
				}
				else
				{
					existing.addAll(names);
				}
				names = new ArrayList<String>();
				continue;
			}
			names.add(t.text);
		}
	}

	private void parseAssignment(Module module) throws MibLoaderException
	{
		Token nameToken = next();
		String name = nameToken.text;
		String second = peekText(0);
		if (second.equals("MACRO"))
		{
			while (!next().text.equals("END"))
			{
			}
			return;
		}
		if (second.equals("::="))
		{
			pos++;
			module.types.add(parseTypeAssignment(name));
			return;
		}
		ValueAssignment value = new ValueAssignment();
		value.name = name;
		if (second.equals("OBJECT") && peekText(1).equals("IDENTIFIER"))
		{
			pos += 2;
			value.macro = "OBJECT IDENTIFIER";
		}
		else
		{
			value.macro = next().text;
			if (value.macro.equals("OBJECT-TYPE"))
			{
				parseObjectTypeClauses(value);
			}
			else
			{
				while (!peekText(0).equals("::="))
				{
					if (peek(0) == null)
					{
						throw error(nameToken, "missing value of " + name);
					}
					pos++;
				}
			}
		}
		expect("::=");
		if (peekText(0).equals("{"))
		{
			value.oid = parseOidComponents();
			module.values.add(value);
		}
		else
		{
			// A value that is no OID (e.g. the number of an SMIv1 TRAP-TYPE): not kept.
			next();
		}
	}

	private TypeAssignment parseTypeAssignment(String name) throws MibLoaderException
	{
		TypeAssignment assignment = new TypeAssignment();
		assignment.name = name;
		if (accept("TEXTUAL-CONVENTION"))
		{
			assignment.textualConvention = true;
			while (true)
			{
				Token t = next();
				if (t.text.equals("SYNTAX"))
				{
					assignment.type = parseType();
					return assignment;
				}
				if (t.text.equals("DISPLAY-HINT"))
				{
					assignment.displayHint = next().stringValue();
				}
				else if (t.text.equals("DESCRIPTION"))
				{
					assignment.description = next().stringValue();
				}
			}
		}
		assignment.type = parseType();
		return assignment;
	}

	private void parseObjectTypeClauses(ValueAssignment value) throws MibLoaderException
	{
		while (!peekText(0).equals("::="))
		{
			Token t = next();
			String clause = t.text;
			if (clause.equals("SYNTAX"))
			{
				value.syntax = parseType();
			}
			else if (clause.equals("UNITS"))
			{
				value.units = next().stringValue();
			}
			else if (clause.equals("MAX-ACCESS") || clause.equals("ACCESS"))
			{
				value.access = next().text;
			}
			else if (clause.equals("STATUS"))
			{
				value.status = next().text;
			}
			else if (clause.equals("DESCRIPTION"))
			{
				value.description = next().stringValue();
			}
			else if (clause.equals("INDEX"))
			{
				expect("{");
				while (!accept("}"))
				{
					if (accept(","))
					{
						continue;
					}
					boolean implied = accept("IMPLIED");
					StringBuilder indexName = new StringBuilder(next().text);
					// SMIv1 may index by a type such as "OCTET STRING".
					while (!peekText(0).equals(",") && !peekText(0).equals("}"))
					{
						indexName.append(' ').append(next().text);
					}
					value.index.add(indexName.toString());
					value.implied.add(implied);
				}
			}
			else if (clause.equals("AUGMENTS"))
			{
				expect("{");
				value.augments = next().text;
				expect("}");
			}
			else if (clause.equals("{"))
			{
				pos--;
				skipBraces();
			}
		}
	}

	private List<Object> parseOidComponents() throws MibLoaderException
	{
		List<Object> components = new ArrayList<Object>();
		expect("{");
		while (!accept("}"))
		{
			Token t = next();
			if (isNumber(t.text))
			{
				components.add(Long.valueOf(t.text));
			}
			else if (accept("("))
			{
				components.add(Long.valueOf(next().text));
				expect(")");
			}
			else
			{
				components.add(t.text);
			}
		}
		return components;
	}

	private void skipBraces() throws MibLoaderException
	{
		int depth = 0;
		do
		{
			String text = next().text;
			if (text.equals("{"))
			{
				depth++;
			}
			else if (text.equals("}"))
			{
				depth--;
			}
		}
		while (depth > 0);
	}

	private static boolean isNumber(String text)
	{
		if (text.isEmpty())
		{
			return false;
		}
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (!Character.isDigit(c) && !(i == 0 && c == '-' && text.length() > 1))
			{
				return false;
			}
		}
		return true;
	}

	TypeDef parseType() throws MibLoaderException
	{
		TypeDef type = new TypeDef();
		Token t = next();
		String text = t.text;
		if (text.equals("["))
		{
			type.kind = "TAGGED";
			String category = next().text;
			type.tagCategory = category.equals("APPLICATION") ? MibTypeTag.APPLICATION_CATEGORY : category.equals("PRIVATE") ? MibTypeTag.PRIVATE_CATEGORY : category.equals("UNIVERSAL") ? MibTypeTag.UNIVERSAL_CATEGORY : -1;
			if (type.tagCategory < 0)
			{
				type.tagCategory = MibTypeTag.CONTEXT_SPECIFIC_CATEGORY;
				pos--;
			}
			type.tagNumber = Integer.parseInt(next().text);
			expect("]");
			if (!accept("IMPLICIT"))
			{
				accept("EXPLICIT");
			}
			type.inner = parseType();
			return type;
		}
		if (text.equals("OCTET"))
		{
			expect("STRING");
			type.kind = "OCTET";
		}
		else if (text.equals("OBJECT"))
		{
			expect("IDENTIFIER");
			type.kind = "OID";
			return type;
		}
		else if (text.equals("NULL"))
		{
			type.kind = "NULL";
			return type;
		}
		else if (text.equals("CHOICE"))
		{
			type.kind = "CHOICE";
			// The alternatives are skipped, so a CHOICE here has no members, while mibble's
			// ChoiceType keeps its elements.
			skipBraces();
			return type;
		}
		else if (text.equals("SEQUENCE"))
		{
			if (accept("OF"))
			{
				type.kind = "SEQUENCEOF";
				type.inner = parseType();
				return type;
			}
			type.kind = "SEQUENCE";
			type.fields = new LinkedHashMap<String, TypeDef>();
			expect("{");
			while (!accept("}"))
			{
				if (accept(","))
				{
					continue;
				}
				String field = next().text;
				type.fields.put(field, parseType());
			}
			return type;
		}
		else if (text.equals("INTEGER"))
		{
			type.kind = "INTEGER";
		}
		else if (text.equals("BITS"))
		{
			type.kind = "BITS";
		}
		else
		{
			type.kind = "REF";
			type.ref = text;
		}
		if (peekText(0).equals("{"))
		{
			type.namedValues = parseNamedValues();
		}
		if (peekText(0).equals("("))
		{
			type.constraint = parseConstraint();
		}
		return type;
	}

	private LinkedHashMap<String, Long> parseNamedValues() throws MibLoaderException
	{
		LinkedHashMap<String, Long> values = new LinkedHashMap<String, Long>();
		expect("{");
		while (!accept("}"))
		{
			if (accept(","))
			{
				continue;
			}
			String name = next().text;
			expect("(");
			values.put(name, Long.valueOf(next().text));
			expect(")");
		}
		return values;
	}

	private Constraint parseConstraint() throws MibLoaderException
	{
		expect("(");
		Constraint result;
		if (accept("SIZE"))
		{
			expect("(");
			result = new SizeConstraint(parseAlternatives());
			expect(")");
		}
		else
		{
			ArrayList<Constraint> alternatives = parseAlternatives();
			result = alternatives.size() == 1 ? alternatives.get(0) : new CompoundConstraint(alternatives);
		}
		expect(")");
		return result;
	}

	private ArrayList<Constraint> parseAlternatives() throws MibLoaderException
	{
		ArrayList<Constraint> alternatives = new ArrayList<Constraint>();
		while (true)
		{
			long lower = parseNumber(next());
			if (accept(".."))
			{
				alternatives.add(new ValueRangeConstraint(lower, parseNumber(next())));
			}
			else
			{
				alternatives.add(new ValueConstraint(lower));
			}
			if (!accept("|"))
			{
				return alternatives;
			}
		}
	}

	private long parseNumber(Token t) throws MibLoaderException
	{
		String text = t.text;
		if (text.equals("MAX"))
		{
			return Long.MAX_VALUE;
		}
		if (text.equals("MIN"))
		{
			return Long.MIN_VALUE;
		}
		if (text.startsWith("'"))
		{
			String digits = text.substring(1, text.lastIndexOf('\''));
			boolean hex = Character.toLowerCase(text.charAt(text.length() - 1)) == 'h';
			return digits.isEmpty() ? 0 : Long.parseLong(digits, hex ? 16 : 2);
		}
		try
		{
			return Long.parseLong(text);
		}
		catch (NumberFormatException ex)
		{
			if (isNumber(text))
			{
				// Beyond a long (the upper bound of Counter64).
				return text.startsWith("-") ? Long.MIN_VALUE : Long.MAX_VALUE;
			}
			throw error(t, "number expected, found '" + text + "'");
		}
	}
}
