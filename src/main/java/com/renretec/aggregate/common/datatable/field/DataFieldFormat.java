/*
 * Converts data blocks for a table field to and from the element encoding. A block becomes three
 * consecutive elements, and a null block becomes the settings' null element. Text conversions use
 * VISIBLE, while encodeValue and decodeValue take the caller's settings. The static helper builds
 * option strings for the editor.
 */
package com.renretec.aggregate.common.datatable.field;

import java.util.Base64;
import java.util.List;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.encoding.Element;

/**
 * Format of a binary data block field ('A'). A block is encoded as three elements: its ID, its
 * name and its bytes in Base64, each possibly null. Byte arrays are wrapped into new blocks.
 */
public class DataFieldFormat extends FieldFormat<Data>
{
	private static final ClassicEncodingSettings VISIBLE = new ClassicEncodingSettings(true);
	
	private static final String OPTION_DESCRIPTION = "D";
	private static final String OPTION_MODE = "M";
	private static final String OPTION_EXTENSIONS = "X";
	
	public DataFieldFormat(String name)
	{
		super(name);
	}
	
	/**
	 * Options of the file-backed text editor: the label of the file filter, the editor mode (may be
	 * null) and the file extensions offered, written as elements "<D=label><M=mode><X=ext ext>".
	 */
	public static String encodeTextEditorOptions(String filterDescription, String mode, List<String> extensions)
	{
		StringBuilder sb = new StringBuilder();
		
		if (filterDescription != null)
		{
			Element.append(sb, OPTION_DESCRIPTION, Element.escape(filterDescription, VISIBLE), VISIBLE);
		}
		
		if (mode != null)
		{
			Element.append(sb, OPTION_MODE, Element.escape(mode, VISIBLE), VISIBLE);
		}
		
		if (extensions != null && !extensions.isEmpty())
		{
			// Extensions are joined with single spaces, so ["txt", "log"] gives "txt log". An
			// empty or null list writes no X element at all.
			Element.append(sb, OPTION_EXTENSIONS, Element.escape(String.join(" ", extensions), VISIBLE), VISIBLE);
		}
		
		return sb.toString();
	}
	
	@Override
	public char getType()
	{
		return DATA_FIELD;
	}
	
	@Override
	protected Class<?> getFieldClass()
	{
		return Data.class;
	}
	
	@Override
	public String getTypeName()
	{
		return "Data Block";
	}
	
	@Override
	protected Data getNotNullDefault()
	{
		// Even a non-nullable data field has no block to default to, so this returns null.
		return null;
	}
	
	@Override
	protected Data convertNotNullValue(Object value)
	{
		if (value instanceof byte[])
		{
			return new Data((byte[]) value);
		}
		
		if (value instanceof String)
		{
			return valueFromString((String) value);
		}
		
		// Only byte arrays and strings are accepted. Any other class is rejected instead of being
		// converted through toString.
		throw new IllegalArgumentException("Value of class " + value.getClass().getName() + " cannot be put into data field '" + getName() + "'");
	}
	
	@Override
	protected Data copyValue(Data value)
	{
		// The result is a clone rather than the instance passed in, and null stays null.
		return value != null ? value.clone() : null;
	}
	
	@Override
	protected String notNullValueToString(Data value)
	{
		return encodeValue(value, VISIBLE);
	}
	
	@Override
	public Data valueFromString(String value)
	{
		return decodeValue(value, VISIBLE);
	}
	
	@Override
	public String encodeValue(Object value, ClassicEncodingSettings settings)
	{
		Data data = convertValue(value);
		
		if (data == null)
		{
			return Element.nullElement(settings);
		}
		
		StringBuilder sb = new StringBuilder();
		// All three elements are always written, each escaped on its own. A missing ID, name or
		// byte array is passed to escape as null rather than left out, so the count stays at three
		// for decodeValue.
		Element.append(sb, Element.escape(data.getId() != null ? data.getId().toString() : null, settings), settings);
		Element.append(sb, Element.escape(data.getName(), settings), settings);
		Element.append(sb, Element.escape(data.getData() != null ? Base64.getEncoder().encodeToString(data.getData()) : null, settings), settings);
		return sb.toString();
	}
	
	@Override
	public Data decodeValue(String raw, ClassicEncodingSettings settings)
	{
		// The null element is checked before parsing, so a null block read back gives null instead
		// of a parse error.
		if (raw.equals(Element.nullElement(settings)))
		{
			return null;
		}
		
		List<Element> elements = Element.parse(raw, settings);
		
		if (elements.size() != 3)
		{
			throw new IllegalArgumentException("Illegal value of data field '" + getName() + "': " + raw);
		}
		
		// Element 0 is the ID, 1 is the name and 2 is the bytes. An ID that is not a whole number
		// makes Long.valueOf throw NumberFormatException, and bad Base64 makes the decoder throw
		// IllegalArgumentException.
		String id = elements.get(0).getText();
		String bytes = elements.get(2).getText();
		
		Data data = new Data(bytes != null ? Base64.getDecoder().decode(bytes) : null);
		data.setId(id != null ? Long.valueOf(id) : null);
		data.setName(elements.get(1).getText());
		return data;
	}
}
