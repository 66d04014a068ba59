/*
 * Describes one field and converts between its element string and objects. The static create
 * methods parse the string into elements, choose the subclass from the type letter, apply the
 * options and decode the default last; encode writes the same options back in a fixed order.
 * Subclasses supply the value class, conversion and text form, which convertValue, valueToString,
 * encodeValue and decodeValue chain together. After makeImmutable every setter throws and the live
 * collections are returned as read-only views; clone gives a mutable copy.
 */
package com.renretec.aggregate.common.datatable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.encoding.Element;
import com.renretec.aggregate.common.datatable.field.BooleanFieldFormat;
import com.renretec.aggregate.common.datatable.field.ColorFieldFormat;
import com.renretec.aggregate.common.datatable.field.DataFieldFormat;
import com.renretec.aggregate.common.datatable.field.DataTableFieldFormat;
import com.renretec.aggregate.common.datatable.field.DateFieldFormat;
import com.renretec.aggregate.common.datatable.field.DoubleFieldFormat;
import com.renretec.aggregate.common.datatable.field.FloatFieldFormat;
import com.renretec.aggregate.common.datatable.field.IntFieldFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.datatable.validator.FieldValidator;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.RegexValidator;

/**
 * Format of one field of a table: its name, value type, description and the options that drive
 * editing and validation. A format is written as a string of elements: the name, the type letter,
 * then options, for example "<port><I><F=N><A=80><D=Port><V=<L=1 65535>>". Options are F= flags
 * (N nullable, R read-only, H hidden, K key field, E extendable selection values, C not
 * replicated, M multi-line text), A= default value, D= description, H= help, E= editor, O= editor
 * options, I= icon, G= group, S= selection values (each written as <description=value>) and V=
 * validators (<L=min max> or <L=max> limits, <R=regex^^message> regular expression).
 */
public abstract class FieldFormat<T> implements Cloneable
{
	/**
	 * Type letters used in element strings and by create(name, type); each selects exactly one
	 * subclass.
	 */
	public static final char INTEGER_FIELD = 'I';
	public static final char STRING_FIELD = 'S';
	public static final char BOOLEAN_FIELD = 'B';
	public static final char LONG_FIELD = 'L';
	public static final char FLOAT_FIELD = 'F';
	public static final char DOUBLE_FIELD = 'E';
	public static final char DATE_FIELD = 'D';
	public static final char TABLE_FIELD = 'T';
	public static final char COLOR_FIELD = 'C';
	public static final char DATA_FIELD = 'A';
	
	/**
	 * Names of the option elements that follow the name and type elements.
	 */
	private static final String OPTION_FLAGS = "F";
	private static final String OPTION_DEFAULT = "A";
	private static final String OPTION_DESCRIPTION = "D";
	private static final String OPTION_HELP = "H";
	private static final String OPTION_SELECTION_VALUES = "S";
	private static final String OPTION_VALIDATORS = "V";
	private static final String OPTION_EDITOR = "E";
	private static final String OPTION_EDITOR_OPTIONS = "O";
	private static final String OPTION_ICON = "I";
	private static final String OPTION_GROUP = "G";
	
	/**
	 * Letters inside the F= option; encode writes them in the order N R H K E C M.
	 */
	private static final char FLAG_NULLABLE = 'N';
	private static final char FLAG_READONLY = 'R';
	private static final char FLAG_HIDDEN = 'H';
	private static final char FLAG_KEY_FIELD = 'K';
	private static final char FLAG_EXTENDABLE_SELECTION_VALUES = 'E';
	private static final char FLAG_NOT_REPLICATED = 'C';
	private static final char FLAG_MULTILINE = 'M';
	
	private static final String VALIDATOR_LIMITS = "L";
	private static final String VALIDATOR_REGEX = "R";
	
	/**
	 * Settings with visible separators, used by create(String) and encode().
	 */
	private static final ClassicEncodingSettings VISIBLE = new ClassicEncodingSettings(true);
	
	private String name;
	private String description;
	private String help;
	private String editor;
	private String editorOptions;
	private String icon;
	private String group;
	
	private boolean nullable;
	private boolean readonly;
	private boolean hidden;
	private boolean keyField;
	private boolean extendableSelectionValues;
	private boolean notReplicated;
	private boolean multiline;
	
	/**
	 * Tells an explicit default apart from none, since null is itself a valid explicit default for
	 * a nullable field.
	 */
	private boolean defaultValueSet;
	private T defaultValue;
	
	/**
	 * Insertion-ordered map from value to description, created on the first add; null means there
	 * are no selection values.
	 */
	private Map<Object, String> selectionValues;
	
	private List<FieldValidator> validators = new LinkedList<FieldValidator>();
	
	/**
	 * Set only by makeImmutable and never cleared on this instance; clone resets it on the copy
	 * only.
	 */
	private boolean immutable;
	
	protected FieldFormat(String name)
	{
		this.name = name;
	}
	
	/**
	 * Creates a field from its format string, for example "<name><S><D=Name>", or from a bare name
	 * ("name", a string field).
	 */
	public static <T> FieldFormat<T> create(String format)
	{
		return create(format, VISIBLE);
	}
	
	/**
	 * Bare-name check: a first character that is neither the element start nor whitespace means
	 * there are no elements, so "port" gives a string field named port while "<port><I>" is
	 * parsed.
	 */
	@SuppressWarnings("unchecked")
	public static <T> FieldFormat<T> create(String format, ClassicEncodingSettings settings)
	{
		// A bare name (no "<...>" elements) is a string field of that name.
		if (format.length() > 0 && format.charAt(0) != settings.getElementStart() && !Character.isWhitespace(format.charAt(0)))
		{
			return (FieldFormat<T>) create(format, STRING_FIELD);
		}
		
		List<Element> elements = Element.parse(format, settings);
		
		// If parsing yields no elements, the whole raw string becomes the name.
		String name = elements.size() > 0 ? elements.get(0).getText() : format;
		
		int optionsStart = 1;
		char type = STRING_FIELD;
		// The second element is the type only when it is unnamed; "<port><F=N>" keeps the string
		// type and starts the options at index 1.
		if (elements.size() > 1 && elements.get(1).getName() == null)
		{
			String typeText = elements.get(1).getText();
			// A type must be exactly one character, so "<x><IN>" is rejected here; an unknown
			// single letter is rejected by create(name, type).
			if (typeText.length() != 1)
			{
				throw new IllegalArgumentException("Illegal field type '" + typeText + "' in: " + format);
			}
			type = typeText.charAt(0);
			optionsStart = 2;
		}
		
		FieldFormat<T> ff = (FieldFormat<T>) create(name, type);
		
		// The default is held raw and decoded after the loop, so its position among the options
		// does not matter; if A= is repeated, the last one wins.
		String defaultRaw = null;
		
		for (int i = optionsStart; i < elements.size(); i++)
		{
			Element el = elements.get(i);
			String option = el.getName();
			
			// Every element after the type must be named; a second unnamed element throws.
			if (option == null)
			{
				throw new IllegalArgumentException("Illegal option '" + el.getText() + "' in: " + format);
			}
			
			if (OPTION_FLAGS.equals(option))
			{
				ff.applyFlags(el.getValue(), format);
			}
			else if (OPTION_DEFAULT.equals(option))
			{
				defaultRaw = el.getValueRaw();
			}
			else if (OPTION_DESCRIPTION.equals(option))
			{
				ff.description = el.getValue();
			}
			else if (OPTION_HELP.equals(option))
			{
				ff.help = el.getValue();
			}
			else if (OPTION_EDITOR.equals(option))
			{
				ff.editor = el.getValue();
			}
			else if (OPTION_EDITOR_OPTIONS.equals(option))
			{
				ff.editorOptions = el.getValue();
			}
			else if (OPTION_ICON.equals(option))
			{
				ff.icon = el.getValue();
			}
			else if (OPTION_GROUP.equals(option))
			{
				ff.group = el.getValue();
			}
			else if (OPTION_SELECTION_VALUES.equals(option))
			{
				// Each selection value is its own element: the name is the description and the raw
				// value is decoded by the field's type. For example, <Low=1> on an integer field
				// maps 1 to "Low"; with no name, the value's text form is used as the description.
				for (Element sv : Element.parse(el.getValueRaw(), settings))
				{
					String svDescription = sv.getName();
					T value = ff.decodeValue(sv.getValueRaw(), settings);
					ff.addSelectionValue(value, svDescription != null ? svDescription : ff.valueToString(value));
				}
			}
			else if (OPTION_VALIDATORS.equals(option))
			{
				// Each validator is its own element, added in the order written.
				for (Element v : Element.parse(el.getValueRaw(), settings))
				{
					ff.validators.add(decodeValidator(v, format));
				}
			}
			else
			{
				throw new IllegalArgumentException("Unknown option '" + option + "' in: " + format);
			}
		}
		
		if (defaultRaw != null)
		{
			ff.defaultValue = ff.decodeValue(defaultRaw, settings);
			ff.defaultValueSet = true;
		}
		
		return ff;
	}
	
	/**
	 * Creates a field of the given type letter with no options.
	 */
	public static <T> FieldFormat<T> create(String name, char type)
	{
		return create(name, type, null);
	}
	
	public static <T> FieldFormat<T> create(String name, Character type)
	{
		// Unboxes the type, so a null Character throws NullPointerException.
		return create(name, type.charValue(), null);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> FieldFormat<T> create(String name, char type, String description)
	{
		FieldFormat<?> ff;
		
		switch (type)
		{
			case STRING_FIELD:
				ff = new StringFieldFormat(name);
				break;
			case INTEGER_FIELD:
				ff = new IntFieldFormat(name);
				break;
			case LONG_FIELD:
				ff = new LongFieldFormat(name);
				break;
			case BOOLEAN_FIELD:
				ff = new BooleanFieldFormat(name);
				break;
			case FLOAT_FIELD:
				ff = new FloatFieldFormat(name);
				break;
			case DOUBLE_FIELD:
				ff = new DoubleFieldFormat(name);
				break;
			case DATE_FIELD:
				ff = new DateFieldFormat(name);
				break;
			case TABLE_FIELD:
				ff = new DataTableFieldFormat(name);
				break;
			case COLOR_FIELD:
				ff = new ColorFieldFormat(name);
				break;
			case DATA_FIELD:
				ff = new DataFieldFormat(name);
				break;
			default:
				throw new IllegalArgumentException("Unknown field type '" + type + "' of field '" + name + "'");
		}
		
		ff.description = description;
		
		return (FieldFormat<T>) ff;
	}
	
	public static <T> FieldFormat<T> create(String name, char type, String description, Object defaultValue)
	{
		// The default is set after creation, so a String default for a non-string field is parsed
		// by setDefault.
		FieldFormat<T> ff = create(name, type, description);
		ff.setDefault(defaultValue);
		return ff;
	}
	
	public static <T> FieldFormat<T> create(String name, char type, String description, Object defaultValue, boolean nullable)
	{
		FieldFormat<T> ff = create(name, type, description);
		ff.setNullable(nullable);
		ff.setDefault(defaultValue);
		return ff;
	}
	
	/**
	 * Letters are applied one at a time; repeats are harmless, flags are only ever turned on here,
	 * and any other letter throws with the whole format string in the message.
	 */
	private void applyFlags(String flags, String format)
	{
		for (char flag : flags.toCharArray())
		{
			switch (flag)
			{
				case FLAG_NULLABLE:
					nullable = true;
					break;
				case FLAG_READONLY:
					readonly = true;
					break;
				case FLAG_HIDDEN:
					hidden = true;
					break;
				case FLAG_KEY_FIELD:
					keyField = true;
					break;
				case FLAG_EXTENDABLE_SELECTION_VALUES:
					extendableSelectionValues = true;
					break;
				case FLAG_NOT_REPLICATED:
					notReplicated = true;
					break;
				case FLAG_MULTILINE:
					multiline = true;
					break;
				default:
					throw new IllegalArgumentException("Unknown flag '" + flag + "' in: " + format);
			}
		}
	}
	
	private static FieldValidator decodeValidator(Element el, String format)
	{
		String type = el.getName();
		String value = el.getValue();
		
		if (VALIDATOR_LIMITS.equals(type))
		{
			// Limits are split on whitespace. One number is a maximum with a minimum of 0 (<L=100>
			// gives 0 to 100), two give the minimum and maximum (<L=1 65535>), and any other count
			// throws.
			String[] limits = value.trim().split("\\s+");
			if (limits.length == 1)
			{
				return new LimitsValidator(0, parseNumber(limits[0]));
			}
			if (limits.length != 2)
			{
				throw new IllegalArgumentException("Illegal limits '" + value + "' in: " + format);
			}
			return new LimitsValidator(parseNumber(limits[0]), parseNumber(limits[1]));
		}
		
		if (VALIDATOR_REGEX.equals(type))
		{
			// Regex and message are split at the first separator, so the regex cannot contain the
			// separator but the message can.
			int index = value.indexOf(RegexValidator.MESSAGE_SEPARATOR);
			if (index == -1)
			{
				return new RegexValidator(value, null);
			}
			return new RegexValidator(value.substring(0, index), value.substring(index + RegexValidator.MESSAGE_SEPARATOR.length()));
		}
		
		throw new IllegalArgumentException("Unknown validator '" + el.getRaw() + "' in: " + format);
	}
	
	/**
	 * Integral text becomes a Long and other numbers a Double: "80" gives 80L and "0.5" gives 0.5.
	 * Text that neither accepts throws NumberFormatException, which is an
	 * IllegalArgumentException.
	 */
	private static Number parseNumber(String text)
	{
		try
		{
			return Long.valueOf(text);
		}
		catch (NumberFormatException ex)
		{
			return Double.valueOf(text);
		}
	}
	
	/**
	 * Type letter of the field.
	 */
	public abstract char getType();
	
	/**
	 * Class of the field's values.
	 */
	protected abstract Class<?> getFieldClass();
	
	/**
	 * Human-readable name of the value type.
	 */
	public abstract String getTypeName();
	
	/**
	 * Default value of a non-nullable field with no explicit default.
	 */
	protected abstract T getNotNullDefault();
	
	/**
	 * Converts a non-null value of another class to the class of the field, or throws
	 * IllegalArgumentException.
	 */
	protected abstract T convertNotNullValue(Object value);
	
	/**
	 * Text form of a non-null value; valueFromString reads it back.
	 */
	protected abstract String notNullValueToString(T value);
	
	/**
	 * Parses the text form of a value.
	 */
	public abstract T valueFromString(String value);
	
	/**
	 * Converts a value to the class of the field. Null stays null.
	 */
	@SuppressWarnings("unchecked")
	public T convertValue(Object value)
	{
		if (value == null)
		{
			return null;
		}
		
		// A value already of the field class is returned as the same object; only values of other
		// classes reach convertNotNullValue.
		if (getFieldClass().isInstance(value))
		{
			return (T) value;
		}
		
		return convertNotNullValue(value);
	}
	
	/**
	 * Text form of a value, or null for null.
	 */
	public String valueToString(T value)
	{
		// The value is converted first, so a value of another class still gets the field's text
		// form.
		return value != null ? notNullValueToString(convertValue(value)) : null;
	}
	
	/**
	 * Raw element content holding the value in the given encoding.
	 */
	public String encodeValue(Object value, ClassicEncodingSettings settings)
	{
		// Converts, takes the text form, then escapes it for the element syntax; decodeValue
		// undoes these steps in reverse order.
		return Element.escape(valueToString(convertValue(value)), settings);
	}
	
	/**
	 * Reads back a value written by encodeValue.
	 */
	public T decodeValue(String raw, ClassicEncodingSettings settings)
	{
		// A raw value equal to the encoding's null element decodes to null before any unescaping
		// or parsing.
		if (raw.equals(Element.nullElement(settings)))
		{
			return null;
		}
		
		return valueFromString(Element.unescape(raw, settings));
	}
	
	/**
	 * Copy of a value, so records never share mutable values. Immutable values are returned as is.
	 */
	protected T copyValue(T value)
	{
		return value;
	}
	
	/**
	 * Encodes the format with visible separators.
	 */
	public String encode()
	{
		return encode(VISIBLE);
	}
	
	/**
	 * Elements are written in a fixed order (name, type, flags, default, description, help,
	 * selection values, validators, editor, editor options, icon, group), while create accepts
	 * options in any order. The flags element is left out when no flag is set, and the default
	 * when none was set explicitly.
	 */
	public String encode(ClassicEncodingSettings settings)
	{
		StringBuilder sb = new StringBuilder();
		
		Element.append(sb, Element.escape(name, settings), settings);
		Element.append(sb, String.valueOf(getType()), settings);
		
		StringBuilder flags = new StringBuilder();
		appendFlag(flags, nullable, FLAG_NULLABLE);
		appendFlag(flags, readonly, FLAG_READONLY);
		appendFlag(flags, hidden, FLAG_HIDDEN);
		appendFlag(flags, keyField, FLAG_KEY_FIELD);
		appendFlag(flags, extendableSelectionValues, FLAG_EXTENDABLE_SELECTION_VALUES);
		appendFlag(flags, notReplicated, FLAG_NOT_REPLICATED);
		appendFlag(flags, multiline, FLAG_MULTILINE);
		if (flags.length() > 0)
		{
			Element.append(sb, OPTION_FLAGS, flags.toString(), settings);
		}
		
		if (defaultValueSet)
		{
			Element.append(sb, OPTION_DEFAULT, encodeValue(defaultValue, settings), settings);
		}
		
		appendText(sb, OPTION_DESCRIPTION, description, settings);
		appendText(sb, OPTION_HELP, help, settings);
		
		if (selectionValues != null)
		{
			StringBuilder svs = new StringBuilder();
			for (Map.Entry<Object, String> sv : selectionValues.entrySet())
			{
				// A null description is replaced by the value's text form, so every selection
				// element carries a name.
				String svDescription = sv.getValue() != null ? sv.getValue() : valueToString(convertValue(sv.getKey()));
				Element.append(svs, Element.escape(svDescription, settings), encodeValue(sv.getKey(), settings), settings);
			}
			Element.append(sb, OPTION_SELECTION_VALUES, svs.toString(), settings);
		}
		
		if (!validators.isEmpty())
		{
			StringBuilder vs = new StringBuilder();
			for (FieldValidator validator : validators)
			{
				vs.append(encodeValidator(validator, settings));
			}
			Element.append(sb, OPTION_VALIDATORS, vs.toString(), settings);
		}
		
		appendText(sb, OPTION_EDITOR, editor, settings);
		appendText(sb, OPTION_EDITOR_OPTIONS, editorOptions, settings);
		appendText(sb, OPTION_ICON, icon, settings);
		appendText(sb, OPTION_GROUP, group, settings);
		
		return sb.toString();
	}
	
	private static void appendFlag(StringBuilder flags, boolean flag, char letter)
	{
		if (flag)
		{
			flags.append(letter);
		}
	}
	
	private static void appendText(StringBuilder sb, String option, String text, ClassicEncodingSettings settings)
	{
		if (text != null)
		{
			Element.append(sb, option, Element.escape(text, settings), settings);
		}
	}
	
	private String encodeValidator(FieldValidator validator, ClassicEncodingSettings settings)
	{
		StringBuilder sb = new StringBuilder();
		
		if (validator instanceof LimitsValidator)
		{
			LimitsValidator lv = (LimitsValidator) validator;
			// Both minimum and maximum are always written, so a limit read from <L=100> is written
			// back as <L=0 100>.
			Element.append(sb, VALIDATOR_LIMITS, Element.escape(lv.getMin() + " " + lv.getMax(), settings), settings);
		}
		else if (validator instanceof RegexValidator)
		{
			RegexValidator rv = (RegexValidator) validator;
			String text = rv.getRegex() + (rv.getMessage() != null ? RegexValidator.MESSAGE_SEPARATOR + rv.getMessage() : "");
			Element.append(sb, VALIDATOR_REGEX, Element.escape(text, settings), settings);
		}
		else
		{
			// Only limit and regex validators have an encoding; any other validator makes encode
			// throw.
			throw new IllegalStateException("Validator of field '" + name + "' cannot be encoded: " + validator);
		}
		
		return sb.toString();
	}
	
	/**
	 * Package-private and one-way: nothing on this instance turns immutability off again.
	 */
	void makeImmutable()
	{
		immutable = true;
	}
	
	private void checkImmutable()
	{
		if (immutable)
		{
			throw new IllegalStateException("Immutable format of field '" + name + "' cannot be changed");
		}
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public FieldFormat<T> setDescription(String description)
	{
		checkImmutable();
		this.description = description;
		return this;
	}
	
	public String getHelp()
	{
		return help;
	}
	
	public FieldFormat<T> setHelp(String help)
	{
		checkImmutable();
		this.help = help;
		return this;
	}
	
	public String getEditor()
	{
		return editor;
	}
	
	public FieldFormat<T> setEditor(String editor)
	{
		checkImmutable();
		this.editor = editor;
		return this;
	}
	
	public String getEditorOptions()
	{
		return editorOptions;
	}
	
	public FieldFormat<T> setEditorOptions(String editorOptions)
	{
		checkImmutable();
		this.editorOptions = editorOptions;
		return this;
	}
	
	public String getIcon()
	{
		return icon;
	}
	
	public String getGroup()
	{
		return group;
	}
	
	public FieldFormat<T> setGroup(String group)
	{
		checkImmutable();
		this.group = group;
		return this;
	}
	
	public boolean isNullable()
	{
		return nullable;
	}
	
	public FieldFormat<T> setNullable(boolean nullable)
	{
		checkImmutable();
		this.nullable = nullable;
		return this;
	}
	
	public boolean isReadonly()
	{
		return readonly;
	}
	
	public FieldFormat<T> setReadonly(boolean readonly)
	{
		checkImmutable();
		this.readonly = readonly;
		return this;
	}
	
	public boolean isHidden()
	{
		return hidden;
	}
	
	public FieldFormat<T> setHidden(boolean hidden)
	{
		checkImmutable();
		this.hidden = hidden;
		return this;
	}
	
	public boolean isKeyField()
	{
		return keyField;
	}
	
	public FieldFormat<T> setKeyField(boolean keyField)
	{
		checkImmutable();
		this.keyField = keyField;
		return this;
	}
	
	public boolean isExtendableSelectionValues()
	{
		return extendableSelectionValues;
	}
	
	public FieldFormat<T> setExtendableSelectionValues(boolean extendableSelectionValues)
	{
		checkImmutable();
		this.extendableSelectionValues = extendableSelectionValues;
		return this;
	}
	
	/**
	 * False for fields flagged C: group replication does not copy them.
	 */
	public boolean isReplicated()
	{
		return !notReplicated;
	}
	
	/**
	 * Data blocks of 'A' fields are always stored apart from their tables and referred to by ID.
	 */
	public boolean isInlineData()
	{
		return false;
	}
	
	/**
	 * Explicit default value, or for a field without one null if nullable and the type's default
	 * otherwise.
	 */
	public T getDefaultValue()
	{
		if (defaultValueSet)
		{
			return defaultValue;
		}
		
		// With no explicit default, a non-nullable integer field gets getNotNullDefault and a
		// nullable one gets null.
		return nullable ? null : getNotNullDefault();
	}
	
	/**
	 * Copy of the default value that a record may own.
	 */
	public T getDefaultValueCopy()
	{
		return copyValue(getDefaultValue());
	}
	
	public FieldFormat<T> setDefault(Object value)
	{
		checkImmutable();
		// A String given to a non-string field is parsed with valueFromString, for example "80"
		// for an integer field; any other value goes through convertValue.
		this.defaultValue = value instanceof String && getType() != STRING_FIELD ? valueFromString((String) value) : convertValue(value);
		this.defaultValueSet = true;
		return this;
	}
	
	public boolean hasSelectionValues()
	{
		return selectionValues != null && !selectionValues.isEmpty();
	}
	
	/**
	 * The live map of selection values (value to description), or null if there are none. Values
	 * put into it directly should already be of the field's class.
	 */
	public Map<Object, String> getSelectionValues()
	{
		if (selectionValues == null)
		{
			return null;
		}
		
		// While the format is immutable the map is wrapped read-only; otherwise the caller gets
		// the format's own map, and entries put into it are not converted.
		return immutable ? Collections.unmodifiableMap(selectionValues) : selectionValues;
	}
	
	public FieldFormat<T> setSelectionValues(Map<?, String> selectionValues)
	{
		checkImmutable();
		
		if (selectionValues == null)
		{
			this.selectionValues = null;
			return this;
		}
		
		// Copies into a new ordered map with each key converted to the field class, so later
		// changes to the argument map do not reach this format.
		this.selectionValues = new LinkedHashMap<Object, String>();
		
		for (Map.Entry<?, String> sv : selectionValues.entrySet())
		{
			this.selectionValues.put(convertValue(sv.getKey()), sv.getValue());
		}
		
		return this;
	}
	
	public FieldFormat<T> addSelectionValue(Object value, String description)
	{
		checkImmutable();
		
		if (selectionValues == null)
		{
			selectionValues = new LinkedHashMap<Object, String>();
		}
		
		selectionValues.put(convertValue(value), description);
		
		return this;
	}
	
	/**
	 * Adds a selection value described by its own text form.
	 */
	public FieldFormat<T> addSelectionValue(Object value)
	{
		return addSelectionValue(value, valueToString(convertValue(value)));
	}
	
	/**
	 * The live list of validators; callers may add to it.
	 */
	public List<FieldValidator> getValidators()
	{
		// While the format is immutable a read-only view is returned instead of the live list.
		return immutable ? Collections.unmodifiableList(validators) : validators;
	}
	
	public FieldFormat<T> setValidators(List<FieldValidator> validators)
	{
		checkImmutable();
		// Copied into a new list; null clears all validators.
		this.validators = validators != null ? new LinkedList<FieldValidator>(validators) : new LinkedList<FieldValidator>();
		return this;
	}
	
	public FieldFormat<T> addValidator(FieldValidator validator)
	{
		checkImmutable();
		validators.add(validator);
		return this;
	}
	
	/**
	 * Format of any number of records holding only this field (e.g. a list of paths).
	 */
	public TableFormat wrap()
	{
		return new TableFormat(this);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public FieldFormat<T> clone()
	{
		try
		{
			// After the shallow clone, the default value, selection map and validator list are
			// replaced by copies, so the clone can be changed without touching this format; the
			// validator objects themselves are shared. The clone is mutable even when this format
			// is frozen.
			FieldFormat<T> clone = (FieldFormat<T>) super.clone();
			clone.immutable = false;
			clone.defaultValue = copyValue(defaultValue);
			clone.selectionValues = selectionValues != null ? new LinkedHashMap<Object, String>(selectionValues) : null;
			clone.validators = new LinkedList<FieldValidator>(validators);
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
		
		if (!(obj instanceof FieldFormat))
		{
			return false;
		}
		
		FieldFormat<?> other = (FieldFormat<?>) obj;
		
		// Defaults are compared through getDefaultValue, so a non-nullable field with no default
		// equals one whose explicit default is the type's default. The immutable flag is not
		// compared.
		return getType() == other.getType() && equal(name, other.name) && equal(description, other.description) && equal(help, other.help) && equal(editor, other.editor)
				&& equal(editorOptions, other.editorOptions) && equal(icon, other.icon) && equal(group, other.group) && nullable == other.nullable && readonly == other.readonly
				&& hidden == other.hidden && keyField == other.keyField && extendableSelectionValues == other.extendableSelectionValues && notReplicated == other.notReplicated
				&& multiline == other.multiline && equal(getDefaultValue(), other.getDefaultValue()) && equal(selectionValues, other.selectionValues)
				&& validators.equals(other.validators);
	}
	
	@Override
	public int hashCode()
	{
		// Uses only the name and type, both of which equals also compares, so equal formats get
		// equal hash codes.
		return (name != null ? name.hashCode() : 0) * 31 + getType();
	}
	
	private static boolean equal(Object first, Object second)
	{
		return first == null ? second == null : first.equals(second);
	}
	
	@Override
	public String toString()
	{
		return encode();
	}
}
