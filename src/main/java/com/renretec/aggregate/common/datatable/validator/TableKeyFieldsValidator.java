/*
 * Collects the names of the format's key fields in format order, builds for each record the list
 * of its values in those fields, and throws a ValidationException at the first record whose list
 * was already seen.
 */
package com.renretec.aggregate.common.datatable.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;

/**
 * Requires the values of the key fields (flag K) to be unique among the records of a table. A
 * table whose format has no key fields always passes.
 */
public class TableKeyFieldsValidator implements TableValidator
{
	@Override
	public void validate(DataTable table) throws ValidationException
	{
		List<String> keyFields = new ArrayList<String>();
		
		for (FieldFormat<?> ff : table.getFormat())
		{
			if (ff.isKeyField())
			{
				keyFields.add(ff.getName());
			}
		}
		
		if (keyFields.isEmpty())
		{
			return;
		}
		
		Set<List<Object>> keys = new HashSet<List<Object>>();
		
		for (DataRecord rec : table)
		{
			// Lists compare element by element, so with key fields a and b the values (1, "x") and
			// (1, "y") differ, a second (1, "x") collides, and null values match each other.
			List<Object> key = new ArrayList<Object>(keyFields.size());
			
			for (String field : keyFields)
			{
				key.add(rec.getValue(field));
			}
			
			if (!keys.add(key))
			{
				// With one key field the message shows the bare value, and with several it shows
				// the whole list.
				throw new ValidationException(MessageFormat.format(Cres.get().getString("dtKeyNotUnique"), key.size() == 1 ? key.get(0) : key));
			}
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// The validator holds no state, so all instances are equal, and hashCode returns a
		// per-class constant to match.
		return obj instanceof TableKeyFieldsValidator;
	}
	
	@Override
	public int hashCode()
	{
		return TableKeyFieldsValidator.class.hashCode();
	}
}
