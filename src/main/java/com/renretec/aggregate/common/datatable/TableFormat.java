/*
 * Holds the ordered fields, record limits and options that describe a table, and turns them into
 * and out of the element text described below. Fields live in a list with a name-to-position map
 * beside it, and every insert or removal rebuilds the whole map so the two stay in step. Every
 * setter calls checkImmutable first, so after makeImmutable only clone gives a changeable copy.
 * The decoding constructor and encode are paired: each option encode writes has a branch in the
 * constructor, and unknown options, flags or validators are rejected rather than skipped.
 */
package com.renretec.aggregate.common.datatable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.encoding.Element;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.datatable.validator.TableValidator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;

/**
 * Format of a table: its fields in order, the allowed number of records and table-wide options.
 * Encoded, a format is one element per field (holding the field's own format string, for example
 * "<<name><S>><<port><I>>") followed by the options M= minimum records, X= maximum records, F=
 * flags (R reorderable, U unresizable), N= naming expression, B= binding (written as
 * <B=<reference><expression>>, once per binding) and V= table validators (<K> for unique key
 * fields).
 */
public class TableFormat implements Iterable<FieldFormat>, Cloneable
{
	/**
	 * Marks "no upper limit" in maxRecords; encode leaves out the X option for it, so decoding
	 * text without X restores it.
	 */
	public static final int UNLIMITED_RECORDS = Integer.MAX_VALUE;
	
	/**
	 * Format of tables that hold nothing: no fields and no records. It cannot be changed.
	 */
	public static final TableFormat EMPTY_FORMAT = new TableFormat(0, 0);
	
	private static final String OPTION_MIN_RECORDS = "M";
	private static final String OPTION_MAX_RECORDS = "X";
	private static final String OPTION_FLAGS = "F";
	private static final String OPTION_NAMING_EXPRESSION = "N";
	private static final String OPTION_BINDING = "B";
	private static final String OPTION_VALIDATORS = "V";
	
	private static final char FLAG_REORDERABLE = 'R';
	private static final char FLAG_UNRESIZABLE = 'U';
	
	private static final String VALIDATOR_KEY_FIELDS = "K";
	
	private static final ClassicEncodingSettings VISIBLE = new ClassicEncodingSettings(true);
	
	/**
	 * Static initializers run top to bottom, so EMPTY_FORMAT already exists here; passing null
	 * means the exception names no immutabilizer.
	 */
	static
	{
		EMPTY_FORMAT.makeImmutable(null);
	}
	
	/**
	 * Order matters: it is the column order of records and of the encoding.
	 */
	private List<FieldFormat> fields = new ArrayList<FieldFormat>();
	
	/**
	 * Kept in step with fields only by rebuildIndexes; all lookups by name go through it.
	 */
	private Map<String, Integer> fieldIndexes = new HashMap<String, Integer>();
	
	private int minRecords = 0;
	private int maxRecords = UNLIMITED_RECORDS;
	
	private boolean reorderable;
	private boolean unresizable;
	
	private String namingExpression;
	
	/**
	 * Bindings as pairs of reference and expression text.
	 */
	private List<String[]> bindings = new LinkedList<String[]>();
	
	private List<TableValidator> tableValidators = new LinkedList<TableValidator>();
	
	private boolean immutable;
	
	/**
	 * Used only to name the freezer in the checkImmutable message.
	 */
	private Object immutabilizer;
	
	public TableFormat()
	{
	}
	
	public TableFormat(boolean reorderable)
	{
		this.reorderable = reorderable;
	}
	
	public TableFormat(int minRecords, int maxRecords)
	{
		this.minRecords = minRecords;
		this.maxRecords = maxRecords;
	}
	
	/**
	 * Format with the given record limits and one field given by its format string.
	 */
	public TableFormat(int minRecords, int maxRecords, String fieldFormat)
	{
		this(minRecords, maxRecords);
		addField(fieldFormat);
	}
	
	/**
	 * Format of any number of records holding only the given field.
	 */
	public TableFormat(FieldFormat field)
	{
		addField(field);
	}
	
	/**
	 * Decodes a format written by encode. Malformed text throws IllegalArgumentException.
	 */
	public TableFormat(String encoded, ClassicEncodingSettings settings)
	{
		// Each top-level element is either a field (no name, its raw text passed to
		// FieldFormat.create with escapes intact) or an option named by a letter. Fields are added
		// in order of appearance, so a repeated field name throws from addField.
		for (Element el : Element.parse(encoded, settings))
		{
			String option = el.getName();
			
			if (option == null)
			{
				addField(FieldFormat.create(el.getRaw(), settings));
			}
			else if (OPTION_MIN_RECORDS.equals(option))
			{
				// parseInt throws NumberFormatException, a subclass of IllegalArgumentException,
				// for a non-numeric value.
				minRecords = Integer.parseInt(el.getValue());
			}
			else if (OPTION_MAX_RECORDS.equals(option))
			{
				maxRecords = Integer.parseInt(el.getValue());
			}
			else if (OPTION_FLAGS.equals(option))
			{
				// Flags are read letter by letter, so "RU" and "UR" both set both flags.
				for (char flag : el.getValue().toCharArray())
				{
					if (flag == FLAG_REORDERABLE)
					{
						reorderable = true;
					}
					else if (flag == FLAG_UNRESIZABLE)
					{
						unresizable = true;
					}
					else
					{
						throw new IllegalArgumentException("Unknown table flag '" + flag + "' in: " + encoded);
					}
				}
			}
			else if (OPTION_NAMING_EXPRESSION.equals(option))
			{
				namingExpression = el.getValue();
			}
			else if (OPTION_BINDING.equals(option))
			{
				// The value is parsed raw, escapes kept, because it holds two nested elements, the
				// reference and the expression, which getText then unescapes.
				List<Element> parts = Element.parse(el.getValueRaw(), settings);
				if (parts.size() != 2)
				{
					throw new IllegalArgumentException("Illegal binding '" + el.getRaw() + "' in: " + encoded);
				}
				addBinding(parts.get(0).getText(), parts.get(1).getText());
			}
			else if (OPTION_VALIDATORS.equals(option))
			{
				for (Element v : Element.parse(el.getValueRaw(), settings))
				{
					// Each K entry adds its own TableKeyFieldsValidator, so repeated entries give
					// repeated validators.
					if (!VALIDATOR_KEY_FIELDS.equals(v.getText()))
					{
						throw new IllegalArgumentException("Unknown table validator '" + v.getRaw() + "' in: " + encoded);
					}
					addTableValidator(new TableKeyFieldsValidator());
				}
			}
			else
			{
				throw new IllegalArgumentException("Unknown table option '" + option + "' in: " + encoded);
			}
		}
	}
	
	private void checkImmutable()
	{
		if (immutable)
		{
			// A non-null immutabilizer is added through its toString, for example " (made
			// immutable by X)".
			throw new IllegalStateException("Immutable table format cannot be changed" + (immutabilizer != null ? " (made immutable by " + immutabilizer + ")" : ""));
		}
	}
	
	/**
	 * Freezes the format and its fields; any later change throws IllegalStateException. The
	 * immutabilizer, if any, is named in that exception.
	 */
	public void makeImmutable(Object immutabilizer)
	{
		// Only the fields present now are frozen; addField checks the flag, so no unfrozen field
		// can be added afterwards.
		this.immutable = true;
		this.immutabilizer = immutabilizer;
		
		for (FieldFormat ff : fields)
		{
			ff.makeImmutable();
		}
	}
	
	boolean isImmutable()
	{
		return immutable;
	}
	
	public TableFormat addField(FieldFormat ff)
	{
		// Appending is an insert at the current size, so every add shares the duplicate check and
		// index rebuild.
		return addField(ff, fields.size());
	}
	
	/**
	 * Inserts a field at the given position. A second field of the same name throws
	 * IllegalArgumentException.
	 */
	public TableFormat addField(FieldFormat ff, int index)
	{
		checkImmutable();
		
		// The check comes before the insert, so a rejected field leaves list and map unchanged.
		if (fieldIndexes.containsKey(ff.getName()))
		{
			throw new IllegalArgumentException("Field '" + ff.getName() + "' already exists in the format");
		}
		
		// An index outside 0..size throws IndexOutOfBoundsException from the list before the map
		// is touched.
		fields.add(index, ff);
		
		// Inserting shifts later fields, so the map is rebuilt in full: inserting x at 0 into [a,
		// b] moves a from 0 to 1 and b from 1 to 2.
		rebuildIndexes();
		
		return this;
	}
	
	/**
	 * Adds a field given by its format string.
	 */
	public TableFormat addField(String fieldFormat)
	{
		return addField(FieldFormat.create(fieldFormat));
	}
	
	public TableFormat addField(char type, String name, String description)
	{
		return addField(FieldFormat.create(name, type, description));
	}
	
	public TableFormat addField(char type, String name, String description, Object defaultValue)
	{
		return addField(FieldFormat.create(name, type, description, defaultValue));
	}
	
	public TableFormat addFields(FieldFormat... fieldFormats)
	{
		// Fields go in one at a time; a duplicate midway throws after the earlier ones are already
		// added.
		for (FieldFormat ff : fieldFormats)
		{
			addField(ff);
		}
		return this;
	}
	
	public TableFormat addFields(List<FieldFormat> fieldFormats)
	{
		for (FieldFormat ff : fieldFormats)
		{
			addField(ff);
		}
		return this;
	}
	
	/**
	 * Removes the named field. An unknown name changes nothing.
	 */
	public TableFormat removeField(String name)
	{
		checkImmutable();
		
		Integer index = fieldIndexes.get(name);
		
		if (index != null)
		{
			// intValue selects remove(int) by position; passing the Integer would call
			// remove(Object) and look for an equal element instead.
			fields.remove(index.intValue());
			rebuildIndexes();
		}
		
		return this;
	}
	
	private void rebuildIndexes()
	{
		fieldIndexes.clear();
		
		for (int i = 0; i < fields.size(); i++)
		{
			fieldIndexes.put(fields.get(i).getName(), i);
		}
	}
	
	/**
	 * The named field, or null.
	 */
	public FieldFormat getField(String name)
	{
		Integer index = fieldIndexes.get(name);
		return index != null ? fields.get(index) : null;
	}
	
	public FieldFormat getField(int index)
	{
		return fields.get(index);
	}
	
	public boolean hasField(String name)
	{
		return fieldIndexes.containsKey(name);
	}
	
	/**
	 * True if any field has the given type letter.
	 */
	public boolean hasFields(char type)
	{
		for (FieldFormat ff : fields)
		{
			if (ff.getType() == type)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public int getFieldCount()
	{
		return fields.size();
	}
	
	/**
	 * The fields in order, as a read-only list.
	 */
	public List<FieldFormat> getFields()
	{
		// The result is a read-only view of the stored list, so fields added later show up in it.
		return Collections.unmodifiableList(fields);
	}
	
	@Override
	public Iterator<FieldFormat> iterator()
	{
		return getFields().iterator();
	}
	
	public int getMinRecords()
	{
		return minRecords;
	}
	
	public TableFormat setMinRecords(int minRecords)
	{
		checkImmutable();
		this.minRecords = minRecords;
		return this;
	}
	
	public int getMaxRecords()
	{
		return maxRecords;
	}
	
	/**
	 * True if tables of the format hold exactly one record.
	 */
	public boolean isSingleRecord()
	{
		// Limits 1 and 1 count as single-record; 0 and 1 do not.
		return minRecords == 1 && maxRecords == 1;
	}
	
	public TableFormat setMaxRecords(int maxRecords)
	{
		checkImmutable();
		this.maxRecords = maxRecords;
		return this;
	}
	
	/**
	 * Allows any number of records.
	 */
	public TableFormat resetAllowedRecords()
	{
		checkImmutable();
		minRecords = 0;
		maxRecords = UNLIMITED_RECORDS;
		return this;
	}
	
	public boolean isReorderable()
	{
		return reorderable;
	}
	
	public boolean isUnresizable()
	{
		return unresizable;
	}
	
	public TableFormat setUnresizable(boolean unresizable)
	{
		checkImmutable();
		this.unresizable = unresizable;
		return this;
	}
	
	/**
	 * True if group replication copies any field of the format.
	 */
	public boolean isReplicated()
	{
		for (FieldFormat ff : fields)
		{
			if (ff.isReplicated())
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Sets the text of the expression that names a record of the table.
	 */
	public TableFormat setNamingExpression(String namingExpression)
	{
		checkImmutable();
		this.namingExpression = namingExpression;
		return this;
	}
	
	public TableFormat setNamingExpression(Expression namingExpression)
	{
		return setNamingExpression(namingExpression != null ? namingExpression.getText() : null);
	}
	
	/**
	 * Adds a binding: the expression whose result is written to the reference (for example
	 * "field#choices").
	 */
	public TableFormat addBinding(String reference, String expression)
	{
		checkImmutable();
		// Stored as text pairs; getBindings builds fresh Binding objects each call, so changing
		// the returned list leaves the format untouched.
		bindings.add(new String[] { reference, expression });
		return this;
	}
	
	public TableFormat addBinding(Reference reference, Expression expression)
	{
		return addBinding(reference.getImage(), expression.getText());
	}
	
	public TableFormat addBinding(Binding binding)
	{
		return addBinding(binding.getReference(), binding.getExpression());
	}
	
	/**
	 * The bindings in the order they were added, as new Binding objects.
	 */
	public List<Binding> getBindings()
	{
		List<Binding> res = new ArrayList<Binding>(bindings.size());
		
		for (String[] binding : bindings)
		{
			res.add(new Binding(binding[0], binding[1]));
		}
		
		return res;
	}
	
	public TableFormat addTableValidator(TableValidator validator)
	{
		checkImmutable();
		tableValidators.add(validator);
		return this;
	}
	
	List<TableValidator> getTableValidators()
	{
		return tableValidators;
	}
	
	/**
	 * Encodes the format, with visible ('<' and '>') or invisible separators.
	 */
	public String encode(boolean useVisibleSeparators)
	{
		// The visible settings are one shared constant; invisible ones are built on each call.
		return encode(useVisibleSeparators ? VISIBLE : new ClassicEncodingSettings(false));
	}
	
	public String encode(ClassicEncodingSettings settings)
	{
		StringBuilder sb = new StringBuilder();
		
		// Fields come first, then the options in the fixed order M, X, F, N, B, V; the decoding
		// constructor accepts options in any order.
		for (FieldFormat ff : fields)
		{
			Element.append(sb, ff.encode(settings), settings);
		}
		
		// Defaults write nothing: with visible separators new TableFormat(0, 5) adds only "<X=5>"
		// after its fields.
		if (minRecords != 0)
		{
			Element.append(sb, OPTION_MIN_RECORDS, String.valueOf(minRecords), settings);
		}
		
		if (maxRecords != UNLIMITED_RECORDS)
		{
			Element.append(sb, OPTION_MAX_RECORDS, String.valueOf(maxRecords), settings);
		}
		
		if (reorderable || unresizable)
		{
			// Both flags give "<F=RU>"; one alone gives its single letter.
			Element.append(sb, OPTION_FLAGS, (reorderable ? String.valueOf(FLAG_REORDERABLE) : "") + (unresizable ? String.valueOf(FLAG_UNRESIZABLE) : ""), settings);
		}
		
		if (namingExpression != null)
		{
			// The expression is escaped so '<', '>', '=' or the escape in it survive parsing.
			Element.append(sb, OPTION_NAMING_EXPRESSION, Element.escape(namingExpression, settings), settings);
		}
		
		for (String[] binding : bindings)
		{
			// Each binding becomes a B element holding two nested elements: reference
			// "field#choices" and expression "x" give "<B=<field#choices><x>>".
			StringBuilder parts = new StringBuilder();
			Element.append(parts, Element.escape(binding[0], settings), settings);
			Element.append(parts, Element.escape(binding[1], settings), settings);
			Element.append(sb, OPTION_BINDING, parts.toString(), settings);
		}
		
		if (!tableValidators.isEmpty())
		{
			StringBuilder vs = new StringBuilder();
			for (TableValidator validator : tableValidators)
			{
				// Only key-field validators have an encoding; any other kind throws instead of
				// being dropped from the text.
				if (!(validator instanceof TableKeyFieldsValidator))
				{
					throw new IllegalStateException("Table validator cannot be encoded: " + validator);
				}
				// Each validator writes "<K>", so two of them give "<V=<K><K>>".
				Element.append(vs, VALIDATOR_KEY_FIELDS, settings);
			}
			Element.append(sb, OPTION_VALIDATORS, vs.toString(), settings);
		}
		
		return sb.toString();
	}
	
	/**
	 * Deep copy that can be changed even if this format is immutable.
	 */
	@Override
	public TableFormat clone()
	{
		try
		{
			// super.clone copies fields shallowly, so each collection below is replaced to keep
			// clone and original from sharing lists.
			TableFormat clone = (TableFormat) super.clone();
			
			// The clone starts changeable even when this format is frozen, which is how an
			// editable copy of EMPTY_FORMAT is made.
			clone.immutable = false;
			clone.immutabilizer = null;
			
			clone.fields = new ArrayList<FieldFormat>(fields.size());
			for (FieldFormat ff : fields)
			{
				// Each field is copied with its own clone rather than shared by reference.
				clone.fields.add(ff.clone());
			}
			
			// The index map can be copied as is because the copied fields keep their names and
			// order.
			clone.fieldIndexes = new HashMap<String, Integer>(fieldIndexes);
			// The new lists hold the same binding arrays and validator objects as this format.
			clone.bindings = new LinkedList<String[]>(bindings);
			clone.tableValidators = new LinkedList<TableValidator>(tableValidators);
			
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
		
		if (!(obj instanceof TableFormat))
		{
			return false;
		}
		
		TableFormat other = (TableFormat) obj;
		
		if (minRecords != other.minRecords || maxRecords != other.maxRecords || reorderable != other.reorderable || unresizable != other.unresizable)
		{
			return false;
		}
		
		if (namingExpression == null ? other.namingExpression != null : !namingExpression.equals(other.namingExpression))
		{
			return false;
		}
		
		if (bindings.size() != other.bindings.size())
		{
			return false;
		}
		
		// Arrays compare by identity, so bindings are compared by position and text; the same
		// pairs in another order make formats unequal.
		for (int i = 0; i < bindings.size(); i++)
		{
			if (!bindings.get(i)[0].equals(other.bindings.get(i)[0]) || !bindings.get(i)[1].equals(other.bindings.get(i)[1]))
			{
				return false;
			}
		}
		
		// hashCode uses only fields and record limits, which equal formats share, so equal formats
		// get equal hash codes.
		return fields.equals(other.fields) && tableValidators.equals(other.tableValidators);
	}
	
	@Override
	public int hashCode()
	{
		return fields.hashCode() * 31 + minRecords * 7 + maxRecords;
	}
	
	@Override
	public String toString()
	{
		// The visible encoding is used, so toString throws IllegalStateException for a format
		// holding a validator that cannot be encoded.
		return encode(true);
	}
}
