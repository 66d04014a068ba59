/*
 * Holds the string field format and static builders for the option strings of two editors. Values
 * need no real conversion: anything non-null becomes its toString form, and text is kept exactly,
 * without trimming. The mask options are a plain space-separated list. The expression options are
 * element strings, all escaped and appended with EXPRESSION_OPTIONS_ENCODING.
 */
package com.renretec.aggregate.common.datatable.field;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.encoding.Element;
import com.renretec.aggregate.common.expression.Reference;

/**
 * Format of a text field ('S'). Any value converts to its string form.
 */
public class StringFieldFormat extends FieldFormat<String>
{
	private static final String MASK_OPTIONS_SEPARATOR = " ";
	
	private static final String EXPRESSION_OPTION_CONTEXT = "C";
	private static final String EXPRESSION_OPTION_ENTITY = "E";
	private static final String EXPRESSION_OPTION_ENTITY_TYPE = "T";
	private static final String EXPRESSION_OPTION_REFERENCE = "R";
	
	private static final ClassicEncodingSettings EXPRESSION_OPTIONS_ENCODING = new ClassicEncodingSettings(true);
	
	public StringFieldFormat(String name)
	{
		super(name);
	}
	
	/**
	 * Options of the context mask editor that limit the choice to contexts of the given class.
	 */
	public static String encodeMaskEditorOptions(Class<?> contextClass)
	{
		// getName gives the fully qualified class name, including the package.
		return encodeMaskEditorOptions(contextClass.getName());
	}
	
	/**
	 * Options of the context mask editor that limit the choice to contexts of the given type.
	 */
	public static String encodeMaskEditorOptions(String contextType)
	{
		return encodeMaskEditorOptions(Collections.singletonList(contextType));
	}
	
	/**
	 * Options of the context mask editor that limit the choice to contexts of the given types,
	 * written as the types separated by spaces.
	 */
	public static String encodeMaskEditorOptions(List<String> contextTypes)
	{
		StringBuilder sb = new StringBuilder();
		
		// Types are joined with one space between them and none at the ends, so ["a", "b"] gives
		// "a b". An empty list gives an empty string.
		for (String type : contextTypes)
		{
			if (sb.length() > 0)
			{
				sb.append(MASK_OPTIONS_SEPARATOR);
			}
			sb.append(type);
		}
		
		return sb.toString();
	}
	
	/**
	 * Options of the expression editor that offer extra references, each with its description:
	 * one element R=&lt;image&gt;&lt;description&gt; per reference, in map order.
	 */
	public static String encodeExpressionEditorOptions(Map<Reference, String> references)
	{
		StringBuilder sb = new StringBuilder();
		
		// References are written in the map's iteration order. A LinkedHashMap keeps the caller's
		// order, while a HashMap gives no fixed order.
		for (Map.Entry<Reference, String> entry : references.entrySet())
		{
			// Each reference is first built in its own buffer as two elements, image then
			// description. That whole text becomes the value of one R element, so each reference
			// stays in its own element however many there are.
			StringBuilder reference = new StringBuilder();
			Element.append(reference, Element.escape(entry.getKey().getImage(), EXPRESSION_OPTIONS_ENCODING), EXPRESSION_OPTIONS_ENCODING);
			Element.append(reference, Element.escape(entry.getValue(), EXPRESSION_OPTIONS_ENCODING), EXPRESSION_OPTIONS_ENCODING);
			Element.append(sb, EXPRESSION_OPTION_REFERENCE, reference.toString(), EXPRESSION_OPTIONS_ENCODING);
		}
		
		return sb.toString();
	}
	
	/**
	 * Options of the expression editor that start it at a context (a path or a mask), and within it
	 * at an entity of the given type (1 variable, 2 function, 4 event): elements C=, E= and T=, each
	 * written only when given.
	 */
	public static String encodeExpressionEditorOptions(String context, String entity, Integer entityType)
	{
		StringBuilder sb = new StringBuilder();
		
		if (context != null)
		{
			Element.append(sb, EXPRESSION_OPTION_CONTEXT, Element.escape(context, EXPRESSION_OPTIONS_ENCODING), EXPRESSION_OPTIONS_ENCODING);
		}
		
		if (entity != null)
		{
			Element.append(sb, EXPRESSION_OPTION_ENTITY, Element.escape(entity, EXPRESSION_OPTIONS_ENCODING), EXPRESSION_OPTIONS_ENCODING);
		}
		
		if (entityType != null)
		{
			// The entity type is a number, so it is written without escaping.
			Element.append(sb, EXPRESSION_OPTION_ENTITY_TYPE, String.valueOf(entityType), EXPRESSION_OPTIONS_ENCODING);
		}
		
		return sb.toString();
	}
	
	@Override
	public char getType()
	{
		return STRING_FIELD;
	}
	
	@Override
	protected Class<?> getFieldClass()
	{
		return String.class;
	}
	
	@Override
	public String getTypeName()
	{
		return "String";
	}
	
	@Override
	protected String getNotNullDefault()
	{
		// A non-nullable string field defaults to the empty string, not null.
		return "";
	}
	
	@Override
	protected String convertNotNullValue(Object value)
	{
		// Every class is accepted here, so Integer 5 becomes "5" and there is no failure path.
		return value.toString();
	}
	
	@Override
	protected String notNullValueToString(String value)
	{
		return value;
	}
	
	@Override
	public String valueFromString(String value)
	{
		// There is no trimming or parsing; the text is the value, so " a " keeps its spaces.
		return value;
	}
}
