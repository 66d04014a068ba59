/*
 * The public copy overloads fill in defaults one at a time (read-only and non-replicated fields
 * skipped, removal and addition on) and all end in the six-argument copy, which chooses key
 * matching or position matching. Both strategies call copyRecord for each matched pair, and
 * copyRecord calls back into copy for nested tables of another format. The target is changed in
 * place; the source is only read.
 */
package com.renretec.aggregate.common.datatable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.renretec.aggregate.common.Log;

/**
 * Copies values between tables whose formats may differ: a value goes to the field of the same
 * name when it converts to that field's class. Records are matched by their key fields when both
 * formats have the same key fields, otherwise by position. By default read-only fields and fields
 * that are not replicated (flag C) of the target are left alone, target records without a source
 * are removed and source records without a target are added, within the record limits of the
 * target format.
 */
public class DataTableReplication
{
	public static void copy(DataTable source, DataTable target)
	{
		copy(source, target, false);
	}
	
	public static void copy(DataTable source, DataTable target, boolean copyReadOnlyFields)
	{
		copy(source, target, copyReadOnlyFields, false);
	}
	
	public static void copy(DataTable source, DataTable target, boolean copyReadOnlyFields, boolean copyNonReplicatedFields)
	{
		copy(source, target, copyReadOnlyFields, copyNonReplicatedFields, true);
	}
	
	public static void copy(DataTable source, DataTable target, boolean copyReadOnlyFields, boolean copyNonReplicatedFields, boolean removeRecordsFromTarget)
	{
		copy(source, target, copyReadOnlyFields, copyNonReplicatedFields, removeRecordsFromTarget, true);
	}
	
	public static void copy(DataTable source, DataTable target, boolean copyReadOnlyFields, boolean copyNonReplicatedFields, boolean removeRecordsFromTarget, boolean addRecordsToTarget)
	{
		List<String> keyFields = keyFields(target.getFormat());
		
		// Key matching needs the same key field names in the same order on both sides, and at
		// least one key. Keys [id] against [id, name], or a target with no key fields, fall back
		// to position.
		if (!keyFields.isEmpty() && keyFields.equals(keyFields(source.getFormat())))
		{
			copyByKeys(source, target, keyFields, copyReadOnlyFields, copyNonReplicatedFields, removeRecordsFromTarget, addRecordsToTarget);
		}
		else
		{
			copyByPosition(source, target, copyReadOnlyFields, copyNonReplicatedFields, removeRecordsFromTarget, addRecordsToTarget);
		}
	}
	
	private static void copyByPosition(DataTable source, DataTable target, boolean copyReadOnlyFields, boolean copyNonReplicatedFields, boolean removeRecordsFromTarget, boolean addRecordsToTarget)
	{
		int maxRecords = target.getFormat().getMaxRecords();
		
		for (int i = 0; i < source.getRecordCount(); i++)
		{
			// Records at the same index are paired. A source record past the target's end is
			// appended only while the target is below its maximum record count; otherwise it is
			// dropped.
			if (i < target.getRecordCount())
			{
				copyRecord(source.getRecord(i), target.getRecord(i), copyReadOnlyFields, copyNonReplicatedFields);
			}
			else if (addRecordsToTarget && target.getRecordCount() < maxRecords)
			{
				copyRecord(source.getRecord(i), target.addRecord(), copyReadOnlyFields, copyNonReplicatedFields);
			}
		}
		
		if (removeRecordsFromTarget)
		{
			// Trims from the end while the target is longer than the source, but never below the
			// format's minimum. For example, a source of 1 record, a target of 4 and a minimum of
			// 2 leave 2 records.
			while (target.getRecordCount() > source.getRecordCount() && target.getRecordCount() > target.getFormat().getMinRecords())
			{
				target.removeRecord(target.getRecordCount() - 1);
			}
		}
	}
	
	private static void copyByKeys(DataTable source, DataTable target, List<String> keyFields, boolean copyReadOnlyFields, boolean copyNonReplicatedFields, boolean removeRecordsFromTarget,
			boolean addRecordsToTarget)
	{
		// Index of target records by their key values. If two target records share a key, put
		// keeps the later one, so only that one is updated from the source.
		Map<List<Object>, DataRecord> targetRecords = new HashMap<List<Object>, DataRecord>();
		for (DataRecord rec : target)
		{
			targetRecords.put(key(rec, keyFields), rec);
		}
		
		Set<List<Object>> sourceKeys = new HashSet<List<Object>>();
		
		for (DataRecord rec : source)
		{
			List<Object> key = key(rec, keyFields);
			// Every source key is recorded, matched or not, so the removal pass below keeps
			// exactly the target records whose key occurs in the source.
			sourceKeys.add(key);
			
			DataRecord targetRecord = targetRecords.get(key);
			
			if (targetRecord != null)
			{
				copyRecord(rec, targetRecord, copyReadOnlyFields, copyNonReplicatedFields);
			}
			else if (addRecordsToTarget && target.getRecordCount() < target.getFormat().getMaxRecords())
			{
				// Key values are written before copyRecord so the new record carries the source
				// key even when a key field is read-only or not replicated and copyRecord would
				// skip it.
				DataRecord added = target.addRecord();
				for (String field : keyFields)
				{
					added.setValue(field, rec.getValue(field), false);
				}
				copyRecord(rec, added, copyReadOnlyFields, copyNonReplicatedFields);
			}
		}
		
		if (removeRecordsFromTarget)
		{
			// Walks backwards so that removing record i does not shift the indices still to be
			// visited; it also stops once the count reaches the format's minimum.
			for (int i = target.getRecordCount() - 1; i >= 0 && target.getRecordCount() > target.getFormat().getMinRecords(); i--)
			{
				if (!sourceKeys.contains(key(target.getRecord(i), keyFields)))
				{
					target.removeRecord(i);
				}
			}
		}
	}
	
	/**
	 * Key field names in the format's field order; the order matters because the lists are
	 * compared with equals.
	 */
	private static List<String> keyFields(TableFormat format)
	{
		List<String> keyFields = new ArrayList<String>();
		
		for (FieldFormat ff : format)
		{
			if (ff.isKeyField())
			{
				keyFields.add(ff.getName());
			}
		}
		
		return keyFields;
	}
	
	/**
	 * Key values in keyFields order. An ArrayList works as a map key because its equals and
	 * hashCode compare element by element; null elements are allowed.
	 */
	private static List<Object> key(DataRecord rec, List<String> keyFields)
	{
		List<Object> key = new ArrayList<Object>(keyFields.size());
		
		for (String field : keyFields)
		{
			key.add(rec.getValue(field));
		}
		
		return key;
	}
	
	/**
	 * Copies the value of every field of the source record to the target field of the same name,
	 * read-only and non-replicated fields included.
	 */
	public static void copyRecord(DataRecord source, DataRecord target)
	{
		copyRecord(source, target, true, true);
	}
	
	/**
	 * Copies matching fields; a value that does not convert to the target field is logged and
	 * skipped. Nested tables of a different format are copied field by field into the target's
	 * format, unless the target's nested table has no fields (a field holding tables of any
	 * format), which takes the source table as it is.
	 */
	public static void copyRecord(DataRecord source, DataRecord target, boolean copyReadOnlyFields, boolean copyNonReplicatedFields)
	{
		for (FieldFormat ff : target.getFormat())
		{
			String name = ff.getName();
			
			// Only fields of the target format are visited. A field is skipped when the source
			// lacks it, or when its read-only or not-replicated flag is excluded by the switches.
			if (!source.hasField(name) || (ff.isReadonly() && !copyReadOnlyFields) || (!ff.isReplicated() && !copyNonReplicatedFields))
			{
				continue;
			}
			
			Object value = source.getValue(name);
			
			try
			{
				if (value instanceof DataTable && target.getValue(name) instanceof DataTable)
				{
					DataTable sourceTable = (DataTable) value;
					DataTable targetTable = (DataTable) target.getValue(name);
					
					// A nested target table with no fields accepts any format, and equal formats
					// need no remapping, so both fall through to the plain assignment below.
					if (targetTable.getFormat().getFieldCount() > 0 && !sourceTable.getFormat().equals(targetTable.getFormat()))
					{
						// Builds a new table in the target's nested format and replicates into it
						// with removal and addition on, so the nested record count follows the
						// source within that format's limits.
						DataTable copy = new DataTable(targetTable.getFormat());
						copy(sourceTable, copy, copyReadOnlyFields, copyNonReplicatedFields, true, true);
						target.setValue(name, copy);
						continue;
					}
				}
				
				// The value is converted to the field's class first, then copied with copyValue so
				// the target does not share a mutable value with the source; convertValue throws
				// IllegalArgumentException for values it cannot convert.
				target.setValue(name, ff.copyValue(ff.convertValue(value)));
			}
			catch (IllegalArgumentException ex)
			{
				// A failing field is logged at debug level and the loop goes on, so one bad value
				// never stops the rest of the record.
				Log.DATATABLE.debug("Value of field '" + name + "' not copied: " + ex.getMessage(), ex);
			}
		}
	}
}
