/*
 * Maps an Event to the fields of a stored row. The constructor copies the plain fields and turns
 * the acknowledgements and enrichments tables into the UTF-8 bytes of their visible encoding. It
 * writes the data with invisible separators and leaves out the format when the event definition
 * already carries an equal one. A reader must decode the data with the same invisible-separator
 * settings and, when the format bytes are null, with the definition's format. The binding keys map
 * is filled separately through setKey, using names built by createPersistentFieldName.
 */
package com.renretec.aggregate.common.data;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.event.PersistenceBinding;
import com.renretec.aggregate.common.util.StringUtils;

/**
 * Row of an event storage table. Data, format, acknowledgements and enrichments are stored as
 * encoded bytes. Values computed by persistence bindings are kept as keys and map to the columns
 * named "key_" plus the binding name.
 */
public class PersistentEvent
{
	/**
	 * Prefix that createPersistentFieldName puts before a binding name: binding "temp" gives the
	 * property "key_temp".
	 */
	private static final String KEY_PREFIX = "key_";
	
	private Long id;
	private String context;
	private String name;
	private Date creationtime;
	private Date expirationtime;
	private Integer level;
	private String permissions;
	private Integer count;
	private byte[] ack;
	private byte[] enrichments;
	private byte[] format;
	private byte[] data;
	
	/**
	 * Values of persistence bindings by name. setKey replaces an earlier value of the same name,
	 * and getKey gives null for a name that was never set.
	 */
	private final Map<String, Object> keys = new HashMap<String, Object>();
	
	public PersistentEvent()
	{
	}
	
	/**
	 * The row storing an event. The data is encoded without visible separators; its format is
	 * stored with it unless the definition (which may be null) has the same format, in which case
	 * the definition supplies it when the row is read back. Acknowledgements and enrichments are
	 * encoded by DataTable.encode(). Binding keys are not filled here.
	 */
	public PersistentEvent(Event event, EventDefinition def)
	{
		id = event.getId();
		context = event.getContext();
		name = event.getName();
		creationtime = event.getCreationtime();
		expirationtime = event.getExpirationtime();
		level = event.getLevel();
		// Permissions are kept as their toString text; a null stays null instead of becoming the
		// text "null".
		permissions = event.getPermissions() != null ? event.getPermissions().toString() : null;
		count = event.getCount();
		
		ack = encode(event.getAcknowledgementsTable());
		enrichments = encode(event.getEnrichmentsTable());
		
		DataTable eventData = event.getData();
		
		// With no data, both format and data stay null, whatever the definition holds.
		if (eventData != null)
		{
			// false selects invisible separators; the format and the data are both written with
			// these settings, so both must be read back with matching ones.
			ClassicEncodingSettings settings = new ClassicEncodingSettings(false);
			
			TableFormat dataFormat = eventData.getFormat();
			
			// The format is written when there is no definition, when the definition has no
			// format, or when its format is not equal to the data's format.
			if (def == null || def.getFormat() == null || !def.getFormat().equals(dataFormat))
			{
				format = dataFormat.encode(settings).getBytes(StringUtils.UTF8_CHARSET);
			}
			
			data = eventData.encode(settings).getBytes(StringUtils.UTF8_CHARSET);
		}
	}
	
	/**
	 * Shared by acknowledgements and enrichments: a null table stays null; any other table becomes
	 * the UTF-8 bytes of its visible encode() text, which new DataTable(String) reads back.
	 */
	private static byte[] encode(DataTable table)
	{
		return table != null ? table.encode().getBytes(StringUtils.UTF8_CHARSET) : null;
	}
	
	/**
	 * A binding that stores the given field of each event's data, under the binding name, in a
	 * column of the given database type ("string", "integer"...), indexed by the named index (null
	 * for none).
	 */
	public static PersistenceBinding createPersistenceBinding(String field, String type, String index, String name)
	{
		// The field name is wrapped in braces to form the binding expression, so field "temp"
		// gives "{temp}". The parameters are in a different order from the constructor call: the
		// name comes last here but first there.
		return new PersistenceBinding(name, type, index, "{" + field + "}");
	}
	
	/**
	 * Name of the stored property that holds the value of the named binding.
	 */
	public static String createPersistentFieldName(String name)
	{
		return KEY_PREFIX + name;
	}
	
	public Object getKey(String name)
	{
		return keys.get(name);
	}
	
	public void setKey(String name, Object value)
	{
		keys.put(name, value);
	}
	
	public Long getId()
	{
		return id;
	}
	
	public void setId(Long id)
	{
		this.id = id;
	}
	
	public String getContext()
	{
		return context;
	}
	
	public void setContext(String context)
	{
		this.context = context;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public Date getCreationtime()
	{
		return creationtime;
	}
	
	public void setCreationtime(Date creationtime)
	{
		this.creationtime = creationtime;
	}
	
	public Date getExpirationtime()
	{
		return expirationtime;
	}
	
	public void setExpirationtime(Date expirationtime)
	{
		this.expirationtime = expirationtime;
	}
	
	public Integer getLevel()
	{
		return level;
	}
	
	public void setLevel(Integer level)
	{
		this.level = level;
	}
	
	/**
	 * Permissions of the event in their text form, or null.
	 */
	public String getPermissions()
	{
		return permissions;
	}
	
	public void setPermissions(String permissions)
	{
		this.permissions = permissions;
	}
	
	public Integer getCount()
	{
		return count;
	}
	
	public void setCount(Integer count)
	{
		this.count = count;
	}
	
	/**
	 * Acknowledgements table as encoded by DataTable.encode(), in UTF-8.
	 */
	public byte[] getAck()
	{
		return ack;
	}
	
	public void setAck(byte[] ack)
	{
		this.ack = ack;
	}
	
	/**
	 * Enrichments table as encoded by DataTable.encode(), in UTF-8.
	 */
	public byte[] getEnrichments()
	{
		return enrichments;
	}
	
	public void setEnrichments(byte[] enrichments)
	{
		this.enrichments = enrichments;
	}
	
	/**
	 * Format of the data, encoded with invisible separators, or null if the event definition
	 * supplies it.
	 */
	public byte[] getFormat()
	{
		return format;
	}
	
	public void setFormat(byte[] format)
	{
		this.format = format;
	}
	
	/**
	 * Event data encoded with invisible separators.
	 */
	public byte[] getData()
	{
		return data;
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
	}
	
	@Override
	public String toString()
	{
		return "PersistentEvent [id=" + id + ", context=" + context + ", name=" + name + "]";
	}
}
