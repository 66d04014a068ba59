/*
 * Declares four nested TableFormats that let a table format be stored and edited as ordinary table
 * data, and createTableFormat turns one record of that shape back into a working TableFormat. The
 * static block fills the two innermost formats first, because the empty default tables for the
 * nested table fields of FIELDS_FORMAT and TABLE_FORMAT are built from them. createTableFormat
 * reads the record in three steps: the table-wide flags, then each field record becomes a
 * FieldFormat, then each binding record becomes a binding. The FIELD_* constants are the keys on
 * both sides, so the declared shape and the reader stay in step only while they share them.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.Cres;

/**
 * Describes table formats as tables, so a format can be edited like any data and built back. A
 * format is one record of TABLE_FORMAT; its fields are records of FIELDS_FORMAT, their selection
 * values records of SELECTION_VALUES_FORMAT and its bindings records of BINDINGS_FORMAT.
 */
public class DataTableBuilding
{
	/**
	 * These names are both the field names declared below and the keys createTableFormat reads, so
	 * renaming one changes the shape that stored descriptions must have.
	 */
	public static final String FIELD_VALUE = "value";
	public static final String FIELD_DESCRIPTION = "description";
	
	public static final String FIELD_TARGET = "target";
	public static final String FIELD_EXPRESSION = "expression";
	
	public static final String FIELD_OLD_NAME = "oldname";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_DEFAULT_VALUE = "defaultValue";
	public static final String FIELD_READONLY = "readonly";
	public static final String FIELD_NULLABLE = "nullable";
	public static final String FIELD_KEY = "key";
	public static final String FIELD_SELECTION_VALUES = "selvals";
	public static final String FIELD_EXTENDABLE_SELECTION_VALUES = "extselvals";
	public static final String FIELD_HELP = "help";
	public static final String FIELD_EDITOR = "editor";
	
	public static final String FIELD_MIN_RECORDS = "minRecords";
	public static final String FIELD_MAX_RECORDS = "maxRecords";
	public static final String FIELD_FIELDS = "fields";
	public static final String FIELD_REORDERABLE = "reorderable";
	public static final String FIELD_UNRESIZABLE = "unresizable";
	public static final String FIELD_BINDINGS = "bindings";
	
	/**
	 * One selection value: its text form and its description.
	 */
	public static final TableFormat SELECTION_VALUES_FORMAT = new TableFormat(true);
	
	/**
	 * One binding: the reference it writes and the expression text.
	 */
	public static final TableFormat BINDINGS_FORMAT = new TableFormat(true);
	
	/**
	 * One field of a format.
	 */
	public static final TableFormat FIELDS_FORMAT = new TableFormat(true);
	
	/**
	 * A whole format, as a single record.
	 */
	public static final TableFormat TABLE_FORMAT = new TableFormat(1, 1);
	
	/**
	 * The field-level formats are filled before the formats that embed them, so every empty
	 * default table created below comes from a complete format.
	 */
	static
	{
		SELECTION_VALUES_FORMAT.addField(FieldFormat.create(FIELD_VALUE, FieldFormat.STRING_FIELD, Cres.get().getString("value")));
		SELECTION_VALUES_FORMAT.addField(FieldFormat.create(FIELD_DESCRIPTION, FieldFormat.STRING_FIELD, Cres.get().getString("description")));
		
		BINDINGS_FORMAT.addField(FieldFormat.create(FIELD_TARGET, FieldFormat.STRING_FIELD, Cres.get().getString("target")));
		BINDINGS_FORMAT.addField(FieldFormat.create(FIELD_EXPRESSION, FieldFormat.STRING_FIELD, Cres.get().getString("expression")).setEditor("expression"));
		
		// Hidden and nullable, and createTableFormat never reads it.
		FIELDS_FORMAT.addField(FieldFormat.create(FIELD_OLD_NAME, FieldFormat.STRING_FIELD).setNullable(true).setHidden(true));
		FIELDS_FORMAT.addField(FieldFormat.create(FIELD_NAME, FieldFormat.STRING_FIELD, Cres.get().getString("name")));
		// The type is stored as one-character text holding a FieldFormat type letter, and a new
		// field row defaults to the string letter.
		FieldFormat type = FieldFormat.create(FIELD_TYPE, FieldFormat.STRING_FIELD, Cres.get().getString("type"), String.valueOf(FieldFormat.STRING_FIELD));
		for (char letter : new char[] { FieldFormat.STRING_FIELD, FieldFormat.INTEGER_FIELD, FieldFormat.LONG_FIELD, FieldFormat.FLOAT_FIELD, FieldFormat.DOUBLE_FIELD, FieldFormat.BOOLEAN_FIELD,
				FieldFormat.DATE_FIELD, FieldFormat.COLOR_FIELD, FieldFormat.TABLE_FIELD, FieldFormat.DATA_FIELD })
		{
			// A throwaway FieldFormat of each letter is made only to get its type name, which
			// becomes the label of that selection value.
			type.addSelectionValue(String.valueOf(letter), FieldFormat.create("", letter).getTypeName());
		}
		FIELDS_FORMAT.addField(type);
		FIELDS_FORMAT.addField(FieldFormat.create(FIELD_DESCRIPTION, FieldFormat.STRING_FIELD, Cres.get().getString("description")).setNullable(true));
		FIELDS_FORMAT.addField(FieldFormat.create(FIELD_DEFAULT_VALUE, FieldFormat.STRING_FIELD, Cres.get().getString("dtDefaultValue")).setNullable(true));
		FIELDS_FORMAT.addField(FieldFormat.create(FIELD_READONLY, FieldFormat.BOOLEAN_FIELD, Cres.get().getString("dtReadOnly")));
		FIELDS_FORMAT.addField(FieldFormat.create(FIELD_NULLABLE, FieldFormat.BOOLEAN_FIELD, Cres.get().getString("dtNullable")));
		FIELDS_FORMAT.addField(FieldFormat.create(FIELD_KEY, FieldFormat.BOOLEAN_FIELD, Cres.get().getString("dtKeyField")));
		// The default is an empty table of SELECTION_VALUES_FORMAT, so a new field row starts with
		// no selection values.
		FIELDS_FORMAT.addField(FieldFormat.create(FIELD_SELECTION_VALUES, FieldFormat.TABLE_FIELD, Cres.get().getString("dtSelectionValues"), new DataTable(SELECTION_VALUES_FORMAT)));
		FIELDS_FORMAT.addField(FieldFormat.create(FIELD_EXTENDABLE_SELECTION_VALUES, FieldFormat.BOOLEAN_FIELD, Cres.get().getString("dtExtendableSelectionValues")));
		FIELDS_FORMAT.addField(FieldFormat.create(FIELD_HELP, FieldFormat.STRING_FIELD, Cres.get().getString("help")).setNullable(true).setEditor("textarea"));
		FIELDS_FORMAT.addField(FieldFormat.create(FIELD_EDITOR, FieldFormat.STRING_FIELD, Cres.get().getString("dtEditor")).setNullable(true));
		
		// A new description defaults to a minimum of 0 records and a maximum of
		// TableFormat.UNLIMITED_RECORDS.
		TABLE_FORMAT.addField(FieldFormat.create(FIELD_MIN_RECORDS, FieldFormat.INTEGER_FIELD, Cres.get().getString("dtMinRecords"), 0));
		TABLE_FORMAT.addField(FieldFormat.create(FIELD_MAX_RECORDS, FieldFormat.INTEGER_FIELD, Cres.get().getString("dtMaxRecords"), TableFormat.UNLIMITED_RECORDS));
		// An empty FIELDS_FORMAT table is the default, so a new description starts with no fields.
		TABLE_FORMAT.addField(FieldFormat.create(FIELD_FIELDS, FieldFormat.TABLE_FIELD, Cres.get().getString("dtFields"), new DataTable(FIELDS_FORMAT)));
		TABLE_FORMAT.addField(FieldFormat.create(FIELD_REORDERABLE, FieldFormat.BOOLEAN_FIELD, Cres.get().getString("dtReorderable")));
		TABLE_FORMAT.addField(FieldFormat.create(FIELD_UNRESIZABLE, FieldFormat.BOOLEAN_FIELD, Cres.get().getString("dtUnresizable")));
		TABLE_FORMAT.addField(FieldFormat.create(FIELD_BINDINGS, FieldFormat.TABLE_FIELD, Cres.get().getString("dtBindings"), new DataTable(BINDINGS_FORMAT)));
	}
	
	/**
	 * Builds the format that the first record of a TABLE_FORMAT table describes. A malformed
	 * description (an unknown type, a default value that does not parse) throws
	 * IllegalArgumentException.
	 */
	@SuppressWarnings("unchecked")
	public static TableFormat createTableFormat(DataTable table)
	{
		// Only this record is read. Further records in a table of another format are ignored.
		DataRecord rec = table.rec();
		
		if (rec == null)
		{
			throw new IllegalArgumentException("Table describing a format has no records");
		}
		
		// The reorderable flag goes to the constructor, while the other table-wide settings are
		// applied afterwards through setters.
		TableFormat format = new TableFormat(rec.getBoolean(FIELD_REORDERABLE));
		format.setMinRecords(rec.getInt(FIELD_MIN_RECORDS));
		format.setMaxRecords(rec.getInt(FIELD_MAX_RECORDS));
		format.setUnresizable(rec.getBoolean(FIELD_UNRESIZABLE));
		
		// A null fields table gives a format with no fields instead of an error.
		DataTable fields = rec.getDataTable(FIELD_FIELDS);
		
		if (fields != null)
		{
			for (DataRecord fr : fields)
			{
				String type = fr.getString(FIELD_TYPE);
				
				// The type must be exactly one character because FieldFormat.create takes a char.
				// For example, null or "SI" is rejected here, naming the field in the message.
				if (type == null || type.length() != 1)
				{
					throw new IllegalArgumentException("Illegal type '" + type + "' of field '" + fr.getString(FIELD_NAME) + "'");
				}
				
				// The description is nullable in FIELDS_FORMAT, so it may be null here.
				FieldFormat ff = FieldFormat.create(fr.getString(FIELD_NAME), type.charAt(0), fr.getString(FIELD_DESCRIPTION));
				
				ff.setNullable(fr.getBoolean(FIELD_NULLABLE));
				ff.setReadonly(fr.getBoolean(FIELD_READONLY));
				ff.setKeyField(fr.getBoolean(FIELD_KEY));
				ff.setExtendableSelectionValues(fr.getBoolean(FIELD_EXTENDABLE_SELECTION_VALUES));
				ff.setHelp(fr.getString(FIELD_HELP));
				ff.setEditor(fr.getString(FIELD_EDITOR));
				
				// The default is kept as text and parsed by the new field's own valueFromString,
				// so parsing follows the field's type. For example, "5" on an integer field goes
				// through the integer parser.
				String defaultValue = fr.getString(FIELD_DEFAULT_VALUE);
				if (defaultValue != null)
				{
					ff.setDefault(ff.valueFromString(defaultValue));
				}
				
				// Each selection value's text is parsed the same way as the default, so the values
				// take the field's type, while descriptions pass through unchanged.
				DataTable selectionValues = fr.getDataTable(FIELD_SELECTION_VALUES);
				if (selectionValues != null)
				{
					for (DataRecord sv : selectionValues)
					{
						ff.addSelectionValue(ff.valueFromString(sv.getString(FIELD_VALUE)), sv.getString(FIELD_DESCRIPTION));
					}
				}
				
				// Fields are added in row order, so the order of rows in the fields table becomes
				// the field order of the format.
				format.addField(ff);
			}
		}
		
		// Bindings are added after all fields, in row order, with target and expression text
		// passed unchanged.
		DataTable bindings = rec.getDataTable(FIELD_BINDINGS);
		
		if (bindings != null)
		{
			for (DataRecord br : bindings)
			{
				format.addBinding(br.getString(FIELD_TARGET), br.getString(FIELD_EXPRESSION));
			}
		}
		
		return format;
	}
}
