/*
 * Holds one stored property value as bytes. The constructor turns a table into the UTF-8 bytes of
 * its visible encoding, and toDataTable turns those bytes back into a table, so the two must stay
 * matched. The key is kept as given and takes no part in the encoding.
 */
package com.renretec.aggregate.common.data;

import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.util.StringUtils;

/**
 * Row of the persistent properties table: the value of one property (variable) of one context,
 * identified by the (context, property) key and kept as the UTF-8 bytes of its encoded table.
 */
public class PersistentDataTable
{
	private EntityReference key;
	
	private byte[] data;
	
	public PersistentDataTable()
	{
	}
	
	/**
	 * A null table gives a row with no data, enough to address the row by its key.
	 */
	public PersistentDataTable(EntityReference key, DataTable table)
	{
		this.key = key;
		this.data = table != null ? table.encode().getBytes(StringUtils.UTF8_CHARSET) : null;
	}
	
	public EntityReference getKey()
	{
		return key;
	}
	
	public void setKey(EntityReference key)
	{
		this.key = key;
	}
	
	/**
	 * The table encoded by DataTable.encode(), in UTF-8, or null.
	 */
	public byte[] getData()
	{
		return data;
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
	}
	
	/**
	 * Decodes the stored table; null when the row holds no data.
	 */
	public DataTable toDataTable() throws DataTableException
	{
		// new DataTable(String) reads with the visible-separator settings, which match the
		// encode() call in the constructor, so bytes written another way are not what it expects.
		return data != null ? new DataTable(new String(data, StringUtils.UTF8_CHARSET)) : null;
	}
	
	@Override
	public String toString()
	{
		return "PersistentDataTable [key=" + key + "]";
	}
}
