/*
 * Merges two tables on shared key fields. The constructor indexes both tables by the list of key
 * values and computes a format holding every field of both. getAugmentedTable then emits one row
 * per key of the augmentable table: fields of the matching augmenting row are copied first, and
 * the augmentable row is copied over them. Augmenting rows whose key never matched are appended
 * after that.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TableAugmentor {
	
	/**
	 * Insertion order is kept, and keys compare by List.equals on the values; two rows with the
	 * same key values, e.g. [3], collapse into one, with the later row replacing the earlier.
	 */
	private Map<List<Object>, DataRecord> augmentableRecordByIndex = new LinkedHashMap<List<Object>, DataRecord>();
	
	private Map<List<Object>, DataRecord> augmentingRecordByIndex = new LinkedHashMap<List<Object>, DataRecord>();
	
	private TableFormat augmentedTableFormat;
	
	private List<FieldFormat> keyFields;
	
	public TableAugmentor(DataTable augmentableDataTable, DataTable augmentingDataTable, List<FieldFormat> keyFieldsList) {
		// Must be set before fillFrom, which reads it to build each key.
		keyFields = keyFieldsList;
		fillFrom(augmentableRecordByIndex, augmentableDataTable);
		fillFrom(augmentingRecordByIndex, augmentingDataTable);		
		augmentedTableFormat = getAugmentedTableFormat(augmentableDataTable, augmentingDataTable);
	}
	
	/**
	 * The key is the row's values of the key fields in keyFields order, e.g. key field ifIndex and
	 * a row with ifIndex 5 give [5].
	 */
	private void fillFrom(Map<List<Object>, DataRecord> aMap, DataTable aDataTable) {
		for (DataRecord eachRecord : aDataTable) {
			List<Object> index = new LinkedList<Object>();
			for (FieldFormat eachField : keyFields) {
				Object value = eachRecord.getValue(eachField.getName());
				index.add(value);
			}
			aMap.put(index, eachRecord);
		}
	}

	// E.g. given 2 tables: ifTable and ifXTable,
	// ifTable is augmented with fields of the ifXTable records having the same index;
	// ifTable records without such a record keep null augmenting fields,
	// and unmatched ifXTable records are appended
	public DataTable getAugmentedTable() {
		DataTable resultTable = new DataTable(augmentedTableFormat);
		// All augmenting keys start unmarked; the augmentable pass marks matched ones, and the
		// orphan pass then appends only the unmarked ones, so the order of these calls matters.
		Map<List<Object>, Boolean> augmentingRecordUsage = prepareAugmentingRecordUsage();
		addAugmentableRecordsWithAugmentingFields(resultTable, augmentingRecordUsage);
		addOrphanAugmentingRecords(resultTable, augmentingRecordUsage);
		return resultTable;
	}

	/**
	 * Orphan rows get only the augmenting table's fields; fields that exist only in the
	 * augmentable table keep the new record's defaults.
	 */
	private void addOrphanAugmentingRecords(DataTable resultTable, Map<List<Object>, Boolean> augmentingRecordUsage) {
		for (List<Object> index : augmentingRecordUsage.keySet()) {
			if (augmentingRecordUsage.get(index)) {
				continue;
			}
			DataRecord newRecord = resultTable.addRecord();
			copyFieldsFromTo(augmentingRecordByIndex.get(index), newRecord);
		}
	}

	private void addAugmentableRecordsWithAugmentingFields(DataTable resultTable, Map<List<Object>, Boolean> augmentingRecordUsage) {
		for (List<Object> index : augmentableRecordByIndex.keySet()) {
			DataRecord newRecord = resultTable.addRecord();
			DataRecord augmentingRecord = augmentingRecordByIndex.get(index);
			if (augmentingRecord != null) {
				augmentingRecordUsage.put(index, true);
				// Copied before the augmentable row, so on any shared field name, key fields
				// included, the augmentable value is the one kept.
				copyFieldsFromTo(augmentingRecord, newRecord);
			}
			copyFieldsFromTo(augmentableRecordByIndex.get(index), newRecord);
		}
	}

	private Map<List<Object>, Boolean> prepareAugmentingRecordUsage() {
		// Which records of augmentingTable to deem as appended into resultTable
		// at the augmenting stage
		Map<List<Object>, Boolean> augmentingRecordUsage = new LinkedHashMap<List<Object>, Boolean> ();
		for (List<Object> key : augmentingRecordByIndex.keySet()) {
			augmentingRecordUsage.put(key, false);
		}
		return augmentingRecordUsage;
	}

	/**
	 * Copies each field of the source's own format by name; the merged format contains every field
	 * of both tables, so the target always has them.
	 */
	private void copyFieldsFromTo(DataRecord aRecord, DataRecord newRecord) {
		for (FieldFormat ff : aRecord.getFormat()) {
			newRecord.setValue(ff.getName(), aRecord.getValue(ff.getName()));
		}
	}

	/**
	 * Works on a clone of the augmenting format and inserts each augmentable field at its own
	 * position, replacing a same-named augmenting field. E.g. augmentable [a,b] and augmenting
	 * [b,c]: a goes in at 0 giving [a,b,c]; b is removed and reinserted at 1 giving [a,b,c]; the
	 * shared b takes the augmentable definition.
	 */
	public TableFormat getAugmentedTableFormat(DataTable augmentableDataTable, DataTable augmentingDataTable) {
		TableFormat augmentingFormat = augmentingDataTable.getFormat().clone();
		int index = 0;
		for (FieldFormat ff : augmentableDataTable.getFormat()) {
			if (augmentingFormat.hasField(ff.getName())) {
				augmentingFormat.removeField(ff.getName());
			}
			augmentingFormat.addField(ff, index);
			index++;
		}
		return augmentingFormat;
	}
}
