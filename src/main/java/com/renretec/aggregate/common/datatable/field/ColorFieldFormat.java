/*
 * Converts colors for a table field between Color objects, hex text and packed ARGB integers.
 * Writing picks the form by alpha and reading tells the two forms apart by length, so a written
 * value reads back as the same color.
 */
package com.renretec.aggregate.common.datatable.field;

import java.awt.Color;

import com.renretec.aggregate.common.datatable.FieldFormat;

/**
 * Format of a color field ('C'). Colors are written as "#RRGGBB", or "#AARRGGBB" when not opaque;
 * numbers are taken as ARGB values.
 */
public class ColorFieldFormat extends FieldFormat<Color>
{
	public ColorFieldFormat(String name)
	{
		super(name);
	}
	
	@Override
	public char getType()
	{
		return COLOR_FIELD;
	}
	
	@Override
	protected Class<?> getFieldClass()
	{
		return Color.class;
	}
	
	@Override
	public String getTypeName()
	{
		return "Color";
	}
	
	@Override
	protected Color getNotNullDefault()
	{
		return Color.BLACK;
	}
	
	@Override
	protected Color convertNotNullValue(Object value)
	{
		if (value instanceof Number)
		{
			// The second argument keeps the number's alpha byte instead of forcing the color
			// opaque.
			return new Color(((Number) value).intValue(), true);
		}
		
		return valueFromString(value.toString());
	}
	
	@Override
	protected String notNullValueToString(Color value)
	{
		if (value.getAlpha() == 255)
		{
			// Masking with 0xFFFFFF drops the alpha byte, so opaque red gives "#FF0000".
			return String.format("#%06X", value.getRGB() & 0xFFFFFF);
		}
		
		return String.format("#%08X", value.getRGB());
	}
	
	@Override
	public Color valueFromString(String value)
	{
		String text = value.trim();
		
		try
		{
			if (text.length() == 7 && text.charAt(0) == '#')
			{
				return new Color(Integer.parseInt(text.substring(1), 16));
			}
			
			if (text.length() == 9 && text.charAt(0) == '#')
			{
				// This is parsed as a long because eight hex digits can exceed Integer.MAX_VALUE,
				// as in "FF000000". The cast then keeps the low 32 bits.
				return new Color((int) Long.parseLong(text.substring(1), 16), true);
			}
		}
		catch (NumberFormatException ex)
		{
			// Reported below
		}
		
		throw new IllegalArgumentException("Illegal value '" + value + "' of field '" + getName() + "'");
	}
}
