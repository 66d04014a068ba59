/*
 * Holds a binary block with an optional stored ID and name. When the bytes are absent but the ID
 * is set, fetchData loads them lazily: it calls the root context's getData function with the ID
 * and takes the bytes from the block in the result's "data" field. Cloning copies the byte array.
 * Equality compares the ID, the name and the bytes by content.
 */
package com.renretec.aggregate.common.data;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A block of binary data, such as a file or an image, held in a field of type 'A'. A stored block
 * has an ID; its bytes may then be dropped from the table and loaded by that ID.
 */
public class Data implements Cloneable
{
	/**
	 * Function of the root context giving a stored block by its ID.
	 */
	public static final String F_GET_DATA = "getData";
	/**
	 * Input field of getData that carries the block ID.
	 */
	public static final String FIF_ID = "id";
	/**
	 * Output field of getData that holds the block, read back as a Data.
	 */
	public static final String FOF_DATA = "data";
	
	private Long id;
	
	private String name;
	
	private byte[] data;
	
	public Data()
	{
	}
	
	public Data(byte[] data)
	{
		this.data = data;
	}
	
	public Long getId()
	{
		return id;
	}
	
	public void setId(Long id)
	{
		this.id = id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
	}
	
	/**
	 * Loads the bytes of a stored block whose bytes were dropped, through the root context's
	 * "getData" function. Does nothing if the bytes are here or the block was never stored.
	 */
	public void fetchData(ContextManager contextManager, CallerController caller) throws ContextException
	{
		if (data != null || id == null)
		{
			return;
		}
		
		// The ID is the function's only parameter, and the stored block comes back in the FOF_DATA
		// field of the returned table's record.
		DataTable result = contextManager.getRoot().callFunction(F_GET_DATA, caller, id);
		Data stored = result.rec().getData(FOF_DATA);
		// A null block in the result leaves data null, so a later call tries the fetch again.
		data = stored != null ? stored.getData() : null;
	}
	
	/**
	 * The bytes as text, one character per byte (ISO-8859-1), or null if the block holds no bytes.
	 */
	public String toCleanString()
	{
		return data != null ? new String(data, StandardCharsets.ISO_8859_1) : null;
	}
	
	/**
	 * Copy with the same ID and name and its own copy of the bytes.
	 */
	@Override
	public Data clone()
	{
		try
		{
			Data clone = (Data) super.clone();
			clone.data = data != null ? data.clone() : null;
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
		
		if (!(obj instanceof Data))
		{
			return false;
		}
		
		Data other = (Data) obj;
		
		// A null ID or name matches only null, and the bytes compare by content through
		// Arrays.equals, so two separate copies of one block are equal.
		return (id == null ? other.id == null : id.equals(other.id)) && (name == null ? other.name == null : name.equals(other.name)) && Arrays.equals(data, other.data);
	}
	
	@Override
	public int hashCode()
	{
		// The name is left out of the hash, which still agrees with equals. For example, a block
		// with no ID and no bytes hashes to 0 * 31 + 0 = 0.
		return (id != null ? id.hashCode() : 0) * 31 + Arrays.hashCode(data);
	}
	
	@Override
	public String toString()
	{
		// For example, ID 5, name "a.png" and 10 bytes print as Data block #5 'a.png' (10 bytes).
		return "Data block" + (id != null ? " #" + id : "") + (name != null ? " '" + name + "'" : "") + (data != null ? " (" + data.length + " bytes)" : "");
	}
}
