/*
 * Builds a one-record summary table for a variable definition from two static formats that are
 * assembled once when the class loads, with field labels looked up through Cres. A nested fields
 * table lists each field of the variable's format with its name, type name and description. A
 * variable without a format gets null in that cell.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Describes a variable definition in a table, for showing it to a user.
 */
public final class VariableInfo
{
	private static final TableFormat INFO_FORMAT = new TableFormat(1, 1);
	
	private static final TableFormat FIELDS_FORMAT = new TableFormat();
	
	/**
	 * Fills both formats once at class load; each spec names a field and carries a label that Cres
	 * supplies under the given key.
	 */
	static
	{
		FIELDS_FORMAT.addField("<name><S><F=R><D=" + Cres.get().getString("name") + ">");
		FIELDS_FORMAT.addField("<type><S><F=R><D=" + Cres.get().getString("type") + ">");
		FIELDS_FORMAT.addField("<description><S><F=RN><D=" + Cres.get().getString("description") + ">");
		
		INFO_FORMAT.addField("<name><S><F=R><D=" + Cres.get().getString("name") + ">");
		INFO_FORMAT.addField("<description><S><F=RN><D=" + Cres.get().getString("description") + ">");
		INFO_FORMAT.addField("<group><S><F=RN><D=" + Cres.get().getString("group") + ">");
		INFO_FORMAT.addField("<readonly><B><F=R><D=" + Cres.get().getString("dtReadOnly") + ">");
		INFO_FORMAT.addField("<help><S><F=RN><D=" + Cres.get().getString("help") + ">");
		INFO_FORMAT.addField("<fields><T><F=RN><D=" + Cres.get().getString("dtFields") + ">");
	}
	
	private VariableInfo()
	{
	}
	
	/**
	 * One read-only record: name, description, group, read-only flag, help and the fields of the
	 * format (name, type, description; none for a variable without a format).
	 */
	public static DataTable createInfoTable(VariableDefinition vd)
	{
		DataTable fields = null;
		
		if (vd.getFormat() != null)
		{
			fields = new DataTable(FIELDS_FORMAT);
			
			// Iterates the variable's format field by field, adding one row per field in format
			// order.
			for (FieldFormat ff : vd.getFormat())
			{
				fields.addRecord().addString(ff.getName()).addString(ff.getTypeName()).addString(ff.getDescription());
			}
		}
		
		DataTable info = new DataTable(INFO_FORMAT);
		DataRecord rec = info.addRecord();
		rec.setValue("name", vd.getName());
		rec.setValue("description", vd.getDescription());
		rec.setValue("group", vd.getGroup());
		// The record holds the inverse of the writable flag, so a writable variable shows readonly
		// false.
		rec.setValue("readonly", !vd.isWritable());
		rec.setValue("help", vd.getHelp());
		// Null when the variable has no format, because the fields table above was never built.
		rec.setValue("fields", fields);
		
		return info;
	}
}
