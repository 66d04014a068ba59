/*
 * Bean for one device asset that maps to one record of FORMAT, whose children field nests the same
 * format, so a whole asset tree converts to and from a single record. A driver returns such trees
 * from its asset reading, and the enabled flag is what the user switches. Identity rests on the id
 * alone, so assets collected in sets or compared in lists match by id even if their description,
 * flag or children differ.
 */
package com.renretec.aggregate.common.device;

import java.util.LinkedList;
import java.util.List;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.Util;

/**
 * An asset of a device: a named group of its settings, functions and events (e.g. a MIB of an SNMP
 * agent) that the user may enable or disable. Assets form a tree through their children. Two
 * definitions are equal if their ids are.
 */
public class DeviceAssetDefinition extends AggreGateBean
{
	/**
	 * One record per asset: id, description, enabled flag and the children as a nested table of
	 * this format (empty for a leaf).
	 */
	public static final TableFormat FORMAT = new TableFormat();
	
	static
	{
		// Display names of the fields come from the resource bundle of Cres.
		FORMAT.addField("<id><S><F=RH><D=" + Cres.get().getString("id") + ">");
		FORMAT.addField("<description><S><F=R><D=" + Cres.get().getString("description") + ">");
		FORMAT.addField("<enabled><B><D=" + Cres.get().getString("enabled") + ">");
		// Only the children field is marked N, so a record may leave it out; the record
		// constructor then falls back to an empty list.
		FORMAT.addField("<children><T><F=N><D=" + Cres.get().getString("assets") + ">");
	}
	
	private String id;
	private String description;
	private boolean enabled;
	/**
	 * Kept non-null by every constructor and by setChildren.
	 */
	private List<DeviceAssetDefinition> children;
	
	/**
	 * A disabled asset without id, description and children.
	 */
	public DeviceAssetDefinition()
	{
		super(FORMAT);
		// A new list per instance, so assets never share a children list.
		children = new LinkedList<DeviceAssetDefinition>();
	}
	
	/**
	 * A disabled asset without children.
	 */
	public DeviceAssetDefinition(String id, String description)
	{
		this();
		this.id = id;
		this.description = description;
	}
	
	/**
	 * The asset held by a record of FORMAT, its children included.
	 */
	public DeviceAssetDefinition(DataRecord data)
	{
		// The children field has no initializer, so whatever the base constructor sets stays; the
		// check then replaces a missing value.
		super(FORMAT, data);
		
		if (children == null)
		{
			children = new LinkedList<DeviceAssetDefinition>();
		}
	}
	
	public String getId()
	{
		return id;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	/**
	 * The child assets, never null (empty for a leaf).
	 */
	public List<DeviceAssetDefinition> getChildren()
	{
		return children;
	}
	
	public void setChildren(List<DeviceAssetDefinition> children)
	{
		// Null becomes a new empty list, which keeps the never-null rule of getChildren.
		this.children = children != null ? children : new LinkedList<DeviceAssetDefinition>();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (!(obj instanceof DeviceAssetDefinition))
		{
			return false;
		}
		
		// Compares ids only, so two assets with the same id are equal whatever their children and
		// flags.
		return Util.equals(id, ((DeviceAssetDefinition) obj).id);
	}
	
	@Override
	public int hashCode()
	{
		// Null ids hash to 0, which stays consistent with equals, where two null ids match.
		return id != null ? id.hashCode() : 0;
	}
}
