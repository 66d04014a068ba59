/*
 * Parses reference images into their parts, holds those parts and writes them back in the same
 * syntax with getImage. Parsing moves a position cursor left to right: schema, context, entity
 * name with its marker, field, row index and property. Any character left over is a
 * SyntaxErrorException. Function parameters are split by ExpressionParser and parsed into
 * Expression objects at once, so bad parameters fail while the reference is read. The public
 * constructor turns syntax errors into IllegalArgumentException, while the package-level parse
 * keeps them checked. clone, equals and hashCode cover every part, including parameters.
 */
package com.renretec.aggregate.common.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.renretec.aggregate.common.util.SyntaxErrorException;

/**
 * A reference to a value: a field of the default table, an entity (variable, function, event or
 * action) of a context, a field of such an entity, or a property of any of these. Written between
 * braces inside expressions, and without them as an image:
 * 
 * <pre>
 * [schema/] [context:] [entity] [$field] [[row]] [#property]
 * </pre>
 * 
 * The schema selects the resolver ("form", "env", "statistics"...). The context is an absolute path,
 * "." for the default context, ".name" for a path below it, or "" for the root. After a context a
 * bare name is an entity; without one it is a field of the default table, and an entity must be
 * marked: "name$" or "name$field" for a variable, "name(params)" for a function, "name@" for an event
 * and "name!" for an action. Function parameters are separated by commas: a double-quoted parameter
 * is literal text, a single-quoted one is an expression written between the quotes, and any other
 * is an expression.
 */
public class Reference implements Cloneable
{
	/**
	 * The entity type codes are distinct bits, exposed through getEntityType.
	 */
	private static final int TYPE_VARIABLE = 1;
	private static final int TYPE_FUNCTION = 2;
	private static final int TYPE_EVENT = 4;
	private static final int TYPE_ACTION = 8;
	
	private static final char SCHEMA_SEPARATOR = '/';
	private static final char CONTEXT_SEPARATOR = ':';
	private static final char FIELD_SEPARATOR = '$';
	private static final char EVENT_MARK = '@';
	private static final char ACTION_MARK = '!';
	private static final char PROPERTY_SEPARATOR = '#';
	
	private String schema;
	private String context;
	private String entity;
	/**
	 * Starts as variable, so a reference holding only a field still reports type 1.
	 */
	private int entityType = TYPE_VARIABLE;
	private String field;
	/**
	 * Null when no "[row]" was written.
	 */
	private Integer row;
	private String property;
	
	/**
	 * Parameters of a function entity: a String for literal text, an Expression for a value to
	 * evaluate.
	 */
	private List<Object> parameters = new ArrayList<Object>();
	
	public Reference()
	{
	}
	
	/**
	 * Parses an image (see the class description). One enclosing pair of braces is allowed. Malformed
	 * text throws IllegalArgumentException.
	 */
	public Reference(String image)
	{
		try
		{
			parse(this, image);
		}
		catch (SyntaxErrorException ex)
		{
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Sets only these four parts. Schema, row and property stay null, and the parameter list stays
	 * empty.
	 */
	public Reference(String context, String entity, int entityType, String field)
	{
		this.context = context;
		this.entity = entity;
		this.entityType = entityType;
		this.field = field;
	}
	
	public Reference(String entity, int entityType, String field)
	{
		this(null, entity, entityType, field);
	}
	
	/**
	 * Parses an image, reporting malformed text as a syntax error.
	 */
	static Reference parse(String image) throws SyntaxErrorException
	{
		Reference ref = new Reference();
		parse(ref, image);
		return ref;
	}
	
	private static void parse(Reference ref, String image) throws SyntaxErrorException
	{
		if (image == null)
		{
			throw new SyntaxErrorException("Reference is null");
		}
		
		String s = image.trim();
		
		// The outer braces are stripped only when the brace that opens them closes at the last
		// character. In "{a}+{b}" the first brace closes at index 2, not 7, so the braces stay and
		// parsing later fails at the leading '{'.
		if (s.length() >= 2 && s.charAt(0) == '{' && s.charAt(s.length() - 1) == '}' && findClosing(s, 0, '{', '}') == s.length() - 1)
		{
			s = s.substring(1, s.length() - 1).trim();
		}
		
		int pos = 0;
		
		// Schema: a name followed by '/'
		int nameEnd = scanName(s, 0);
		// nameEnd > 0 keeps "/x" from giving an empty schema. For "form/name" the schema is "form"
		// and the cursor moves to 5.
		if (nameEnd > 0 && nameEnd < s.length() && s.charAt(nameEnd) == SCHEMA_SEPARATOR)
		{
			ref.schema = s.substring(0, nameEnd);
			pos = nameEnd + 1;
		}
		
		// Context: a path followed by ':', or a dotted path standing alone before the property
		int pathEnd = scanPath(s, pos);
		// A path ending at ':' is the context even when it is empty. ":x" gives context "" (the
		// root), and "sys.users:x" gives "sys.users".
		if (pathEnd < s.length() && s.charAt(pathEnd) == CONTEXT_SEPARATOR)
		{
			ref.context = s.substring(pos, pathEnd);
			pos = pathEnd + 1;
		}
		else if (pathEnd > pos && s.substring(pos, pathEnd).indexOf('.') != -1 && (pathEnd == s.length() || s.charAt(pathEnd) == PROPERTY_SEPARATOR))
		{
			// A dotted path that ends the text or meets '#' is a context without ':'.
			// "users.admin#name" gives context "users.admin" and property "name", and "." alone
			// gives context ".". A plain name with no dot is left for the entity or field step.
			ref.context = s.substring(pos, pathEnd);
			pos = pathEnd;
		}
		
		nameEnd = scanName(s, pos);
		
		if (nameEnd > pos)
		{
			String name = s.substring(pos, nameEnd);
			pos = nameEnd;
			char next = pos < s.length() ? s.charAt(pos) : 0;
			
			if (next == '(')
			{
				// findClosing skips quoted text, so in "f(')')" the list closes at the last
				// parenthesis.
				int close = findClosing(s, pos, '(', ')');
				if (close == -1)
				{
					throw new SyntaxErrorException("Unclosed parameter list in reference: " + image);
				}
				ref.entity = name;
				ref.entityType = TYPE_FUNCTION;
				ref.parameters = parseParameters(s.substring(pos + 1, close), image);
				pos = close + 1;
				// A function may also carry a field, e.g. "f(1)$value".
				pos = parseField(ref, s, pos);
			}
			else if (next == EVENT_MARK)
			{
				ref.entity = name;
				ref.entityType = TYPE_EVENT;
				// The marker is consumed before the field, so "name@$field" reads as event "name"
				// with field "field".
				pos = parseField(ref, s, pos + 1);
			}
			else if (next == ACTION_MARK)
			{
				ref.entity = name;
				ref.entityType = TYPE_ACTION;
				pos = parseField(ref, s, pos + 1);
			}
			else if (next == FIELD_SEPARATOR)
			{
				ref.entity = name;
				// The cursor stays on '$' for parseField. "name$" marks a variable whose field
				// stays null.
				pos = parseField(ref, s, pos);
			}
			else if (ref.context != null)
			{
				// After a context a bare name is a variable entity: ".:x" gives context "." and
				// entity "x".
				ref.entity = name;
			}
			else
			{
				// With no context and no marker, the name is a field of the default table.
				ref.field = name;
			}
		}
		else
		{
			// No name at this point: the image may be "$field" alone, or only a property after a
			// context, as in "users.admin#x".
			pos = parseField(ref, s, pos);
		}
		
		if (pos < s.length() && s.charAt(pos) == '[')
		{
			// The row index runs to the first ']'. The text between is trimmed and must be an
			// integer: "[ 2 ]" gives 2, and "[x]" throws.
			int close = s.indexOf(']', pos);
			if (close == -1)
			{
				throw new SyntaxErrorException("Unclosed row index in reference: " + image);
			}
			try
			{
				ref.row = Integer.valueOf(s.substring(pos + 1, close).trim());
			}
			catch (NumberFormatException ex)
			{
				throw new SyntaxErrorException("Illegal row index in reference: " + image);
			}
			pos = close + 1;
		}
		
		if (pos < s.length() && s.charAt(pos) == PROPERTY_SEPARATOR)
		{
			nameEnd = scanName(s, pos + 1);
			// '#' must be followed by at least one name character, so "x#" throws.
			if (nameEnd == pos + 1)
			{
				throw new SyntaxErrorException("Property name expected in reference: " + image);
			}
			ref.property = s.substring(pos + 1, nameEnd);
			pos = nameEnd;
		}
		
		// No whitespace is skipped between parts. "a $b" stops after "a" and throws on " $b".
		if (pos != s.length())
		{
			throw new SyntaxErrorException("Unexpected '" + s.substring(pos) + "' in reference: " + image);
		}
	}
	
	/**
	 * Reads "$field" (the field may be empty) if it starts at pos.
	 */
	private static int parseField(Reference ref, String s, int pos)
	{
		// Returns the position after the field name. "$" followed by a non-name character returns
		// pos + 1 and leaves the field unchanged.
		if (pos < s.length() && s.charAt(pos) == FIELD_SEPARATOR)
		{
			int nameEnd = scanName(s, pos + 1);
			if (nameEnd > pos + 1)
			{
				ref.field = s.substring(pos + 1, nameEnd);
			}
			return nameEnd;
		}
		
		return pos;
	}
	
	private static List<Object> parseParameters(String text, String image) throws SyntaxErrorException
	{
		List<Object> res = new ArrayList<Object>();
		
		for (String param : ExpressionParser.splitArguments(text))
		{
			String p = param.trim();
			
			if (p.length() == 0)
			{
				// An empty piece is accepted only when the whole list is blank, so "f()" and "f(
				// )" give no parameters, while "f(1,,2)" throws.
				if (text.trim().length() == 0)
				{
					break;
				}
				throw new SyntaxErrorException("Empty parameter in reference: " + image);
			}
			
			char first = p.charAt(0);
			
			// A quote counts only when its string ends at the last character. "'a'+'b'" starts
			// with a quote, but that string ends at index 2, so the whole piece is taken as an
			// expression.
			if ((first == '"' || first == '\'') && ExpressionParser.findStringEnd(p, 0) == p.length() - 1)
			{
				String inner = ExpressionParser.unescape(p.substring(1, p.length() - 1));
				
				if (first == '"')
				{
					res.add(inner);
				}
				else
				{
					// The unescaped inner text becomes the expression, so 'a' holds the expression
					// a, not the text a.
					res.add(checked(new Expression(inner)));
				}
			}
			else
			{
				res.add(checked(new Expression(p)));
			}
		}
		
		return res;
	}
	
	private static Expression checked(Expression expression) throws SyntaxErrorException
	{
		// The result of getRoot is dropped. The call is made so that a syntax error in the
		// parameter comes out of this method, while the reference is being parsed.
		expression.getRoot();
		return expression;
	}
	
	private static int scanName(String s, int pos)
	{
		while (pos < s.length() && isNameChar(s.charAt(pos)))
		{
			pos++;
		}
		return pos;
	}
	
	private static int scanPath(String s, int pos)
	{
		// Paths also accept '.' and '*', which a plain name does not.
		while (pos < s.length() && (isNameChar(s.charAt(pos)) || s.charAt(pos) == '.' || s.charAt(pos) == '*'))
		{
			pos++;
		}
		return pos;
	}
	
	private static boolean isNameChar(char c)
	{
		// Any Unicode letter or digit, or '_'. '-' and '.' end a name.
		return Character.isLetterOrDigit(c) || c == '_';
	}
	
	/**
	 * Index of the bracket closing the one at start, skipping quoted text and other brackets, or -1.
	 */
	static int findClosing(String s, int start, char open, char close)
	{
		// Depth counts only the given bracket pair. For "f(a(b))" starting at index 1, depth goes
		// 1, 2, 1, 0 and the result is 6.
		int depth = 0;
		
		for (int i = start; i < s.length(); i++)
		{
			char c = s.charAt(i);
			
			if (c == '"' || c == '\'')
			{
				int end = ExpressionParser.findStringEnd(s, i);
				if (end == -1)
				{
					// An unterminated string means no closing bracket is reported.
					return -1;
				}
				// Jumps to the closing quote, so brackets inside quoted text are ignored.
				i = end;
			}
			else if (c == open)
			{
				depth++;
			}
			else if (c == close)
			{
				depth--;
				if (depth == 0)
				{
					return i;
				}
			}
		}
		
		return -1;
	}
	
	public String getSchema()
	{
		return schema;
	}
	
	public void setSchema(String schema)
	{
		this.schema = schema;
	}
	
	public String getContext()
	{
		return context;
	}
	
	public void setContext(String context)
	{
		this.context = context;
	}
	
	public String getEntity()
	{
		return entity;
	}
	
	public void setEntity(String entity)
	{
		this.entity = entity;
	}
	
	/**
	 * 1 for a variable, 2 for a function, 4 for an event, 8 for an action.
	 */
	public int getEntityType()
	{
		return entityType;
	}
	
	public void setEntityType(int entityType)
	{
		this.entityType = entityType;
	}
	
	public String getField()
	{
		return field;
	}
	
	public void setField(String field)
	{
		this.field = field;
	}
	
	public Integer getRow()
	{
		return row;
	}
	
	public void setRow(Integer row)
	{
		this.row = row;
	}
	
	public String getProperty()
	{
		return property;
	}
	
	public void setProperty(String property)
	{
		this.property = property;
	}
	
	/**
	 * Parameters of a function entity, in order: a String for a literal, an Expression for a value
	 * to evaluate.
	 */
	public List<Object> getParameters()
	{
		// A read-only view of the list; callers cannot add parameters through it.
		return Collections.unmodifiableList(parameters);
	}
	
	/**
	 * The reference as written between braces.
	 */
	public String getImage()
	{
		// Rebuilds the parts in the order parse reads them, without enclosing braces.
		StringBuilder sb = new StringBuilder();
		
		if (schema != null)
		{
			sb.append(schema).append(SCHEMA_SEPARATOR);
		}
		
		if (context != null)
		{
			sb.append(context).append(CONTEXT_SEPARATOR);
		}
		
		if (entity != null)
		{
			sb.append(entity);
			
			if (entityType == TYPE_FUNCTION)
			{
				sb.append('(');
				for (int i = 0; i < parameters.size(); i++)
				{
					if (i > 0)
					{
						sb.append(", ");
					}
					// Parameters are joined with ", ". parse trims each piece, so the spaces do
					// not change what is read back.
					sb.append(parameterImage(parameters.get(i)));
				}
				sb.append(')');
			}
			else if (entityType == TYPE_EVENT)
			{
				sb.append(EVENT_MARK);
			}
			else if (entityType == TYPE_ACTION)
			{
				sb.append(ACTION_MARK);
			}
			
			if (field != null)
			{
				// '$' always precedes a field that follows an entity or its marker.
				sb.append(FIELD_SEPARATOR).append(field);
			}
			else if (context == null && entityType == TYPE_VARIABLE)
			{
				// Without the marker a lone name would read back as a field
				sb.append(FIELD_SEPARATOR);
			}
		}
		else if (field != null)
		{
			if (context != null)
			{
				// A field without an entity needs '$' after a context, because there a bare name
				// reads back as an entity. Context "." with field "x" gives ".:$x".
				sb.append(FIELD_SEPARATOR);
			}
			sb.append(field);
		}
		
		if (row != null)
		{
			// parse also reads the row after the entity and field, and before the property.
			sb.append('[').append(row).append(']');
		}
		
		if (property != null)
		{
			sb.append(PROPERTY_SEPARATOR).append(property);
		}
		
		return sb.toString();
	}
	
	private static String parameterImage(Object parameter)
	{
		if (parameter instanceof Expression)
		{
			String text = ((Expression) parameter).getText();
			
			// Written bare when it reads back as the same single expression, otherwise quoted
			if (text.length() > 0 && text.charAt(0) != '"' && text.charAt(0) != '\'' && ExpressionParser.splitArguments(text).size() == 1)
			{
				return text;
			}
			
			// Text such as "a, b" splits into two pieces, so it is single-quoted with its single
			// quotes escaped.
			return "'" + ExpressionParser.escape(text, '\'') + "'";
		}
		
		// Literal Strings are always double-quoted with '"' escaped, so they read back as text
		// rather than as expressions.
		return "\"" + ExpressionParser.escape(String.valueOf(parameter), '"') + "\"";
	}
	
	@Override
	public String toString()
	{
		return getImage();
	}
	
	@Override
	public Reference clone()
	{
		try
		{
			Reference clone = (Reference) super.clone();
			// The list is copied so that adding to one reference's parameters cannot change the
			// other. The parameter objects inside are shared.
			clone.parameters = new ArrayList<Object>(parameters);
			return clone;
		}
		catch (CloneNotSupportedException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (!(obj instanceof Reference))
		{
			return false;
		}
		
		Reference other = (Reference) obj;
		
		// Every part counts, including the entity type. Field "x" of the default table and
		// variable "x$" are not equal.
		return entityType == other.entityType && Objects.equals(schema, other.schema) && Objects.equals(context, other.context) && Objects.equals(entity, other.entity)
				&& Objects.equals(field, other.field) && Objects.equals(row, other.row) && Objects.equals(property, other.property) && parameters.equals(other.parameters);
	}
	
	@Override
	public int hashCode()
	{
		// Uses the same parts as equals, so equal references hash alike.
		return Objects.hash(schema, context, entity, entityType, field, row, property, parameters);
	}
}
