package com.renretec.aggregate.common.datatable.field;

import java.util.Collections;
import java.util.List;

import com.renretec.aggregate.common.datatable.FieldFormat;

/**
 * Format of a text field ('S'). Any value converts to its string form.
 */
public class StringFieldFormat extends FieldFormat<String>
{
	private static final String MASK_OPTIONS_SEPARATOR = " ";
	
	public StringFieldFormat(String name)
	{
		super(name);
	}
	
	/**
	 * Options of the context mask editor that limit the choice to contexts of the given class.
	 */
	public static String encodeMaskEditorOptions(Class<?> contextClass)
	{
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
		return "";
	}
	
	@Override
	protected String convertNotNullValue(Object value)
	{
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
		return value;
	}
}
