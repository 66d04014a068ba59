/*
 * Represents one SNMP object by its OID and name, plus the OIDs of its columns when it is a table;
 * a non-empty column list is what makes isTable true. An entity is built in one of two ways. From
 * a MIB symbol, found by name in an MIBDirectory or passed in directly, the columns come from
 * MibValueSymbolFacade.getAllFields. From a DataRecord laid out as VFT_EXISTING_VARIABLES,
 * readFrom rebuilds it. getColumnOids turns the stored column strings into SNMP4J OID objects for
 * requests.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;

import java.util.LinkedList;
import java.util.List;

import net.percederberg.mibble.MibValueSymbol;

import org.snmp4j.smi.OID;

public class AggreGatedSnmpEntity
{
	public static final String VF_OID = "oid";
	public static final String VF_NAME = "name";
	public static final String VF_COLUMNS = "columns";
	
	public static final String VF_COLUMNS_OID = "oid";
	
	/**
	 * Record layout that readFrom expects: a string name, an oid, and a nested columns table whose
	 * single field holds one column OID per row.
	 */
	public static TableFormat VFT_EXISTING_VARIABLES = new TableFormat()
	{
		{
			addField("<name><S>");
			addField(VF_OID);
			addField(FieldFormat.create(VF_COLUMNS, 'T', "", new DataTable(FieldFormat.create(VF_COLUMNS_OID).wrap())));
		}
	};
	
	private String oid;
	private String name;
	private List<String> columnOids;
	
	
	/**
	 * Returns null, after logging a warning, when the directory has no symbol with that name.
	 */
	public static AggreGatedSnmpEntity create(String nameString, MIBDirectory aMibDirectory)
	{
		MibValueSymbol symbol = (MibValueSymbol) aMibDirectory.findSymbolByName(nameString);
		if (symbol == null)
		{
			SnmpLog.building().warn("Unable to find MIB symbol for " + nameString + " while obtaining SNMP entity by name");
			return null;
		}
		
		return create(symbol);
	}
	
	
	public static AggreGatedSnmpEntity create(MibValueSymbol symbol)
	{
		MibValueSymbolFacade symbolFacade = new MibValueSymbolFacade(symbol);
		return new AggreGatedSnmpEntity(symbolFacade);
	}
	
	
	/**
	 * Each column is read from field index 0 of its nested row, so that row's first field must be
	 * the column OID.
	 */
	public static AggreGatedSnmpEntity readFrom(DataRecord aDataRecord)
	{
		String oid = aDataRecord.getString(VF_OID);
		AggreGatedSnmpEntity entity = new AggreGatedSnmpEntity(oid);
		entity.setName(aDataRecord.getString(VF_NAME));
		DataTable columnsTable = aDataRecord.getDataTable(VF_COLUMNS);
		for (DataRecord each : columnsTable)
		{
			entity.addColumn(each.getString(0));
		}
		return entity;
	}
	
	
	public AggreGatedSnmpEntity(String oidString)
	{
		setOid(oidString);
		columnOids = new LinkedList<String>();
	}
	
	
	/**
	 * Columns are added in the order getAllFields returns them; for a non-table symbol that list
	 * is empty, so the entity is not a table.
	 */
	public AggreGatedSnmpEntity(MibValueSymbolFacade symbolFacade)
	{
		this(symbolFacade.getOidString());
		setName(symbolFacade.getName());
		
		for (MibValueSymbolFacade each : symbolFacade.getAllFields())
		{
			addColumn(each.getOidString());
		}
	}
	
	
	private void setOid(String oidString)
	{
		oid = oidString;
	}
	
	
	public String getOid()
	{
		return oid;
	}
	
	
	private void setName(String nameString)
	{
		name = nameString;
	}
	
	
	public Boolean isTable()
	{
		return !columnOids.isEmpty();
	}
	
	
	public String getName()
	{
		return name;
	}
	
	
	/**
	 * Returns the internal list itself, so adding to or removing from it changes this entity.
	 */
	public List<String> getColumnOidStrings()
	{
		return columnOids;
	}
	
	
	public void addColumn(String oidString)
	{
		columnOids.add(oidString);
	}
	
	
	/**
	 * Builds a new list of freshly parsed OID objects on each call, in the same order as the
	 * stored column strings.
	 */
	public List<OID> getColumnOids()
	{
		List<String> oidStrings = getColumnOidStrings();
		List<OID> oids = new LinkedList<OID>();
		
		for (String each : oidStrings)
		{
			oids.add(new OID(each));
		}
		
		return oids;
	}
	
	
	public String toString()
	{
		return name + " (" + oid + ")";
	}
}
