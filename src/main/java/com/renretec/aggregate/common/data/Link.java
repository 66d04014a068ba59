/*
 * Holds one link of a discovered topology as a mutable bean whose properties mirror FORMAT, the
 * column layout of topology tables. Equality ignores display details such as status, width,
 * colors, end types and descriptions. It compares only the type, the direction and the two ends
 * with their interfaces. For an undirected link the ends may also match crosswise, and hashCode
 * combines the ends with XOR so a link and its reverse hash alike.
 */
package com.renretec.aggregate.common.data;

import java.awt.Color;

import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * A network link between two contexts, as found by topology discovery: its type (for example
 * "l2" or "l3"), the paths of its ends, the interface indexes at each end and display details. Its
 * properties match the fields of FORMAT, the format of topology tables. Two undirected links are
 * equal also when one is the other seen from its far end.
 */
public class Link
{
	/**
	 * A single static format filled once in the block below, with one field per bean property in
	 * the same order.
	 */
	public static final TableFormat FORMAT = new TableFormat();
	
	static
	{
		FORMAT.addField("<type><S><F=N>");
		FORMAT.addField("<source><S><F=N>");
		FORMAT.addField("<target><S><F=N>");
		FORMAT.addField("<sourceInterface><I><F=N>");
		FORMAT.addField("<targetInterface><I><F=N>");
		FORMAT.addField("<directed><B>");
		FORMAT.addField("<status><I>");
		FORMAT.addField("<description><S><F=N>");
		FORMAT.addField("<width><F><A=1.0>");
		FORMAT.addField("<sourceColor><C><F=N>");
		FORMAT.addField("<targetColor><C><F=N>");
		FORMAT.addField("<sourceType><S><F=N>");
		FORMAT.addField("<targetType><S><F=N>");
		FORMAT.addField("<sourceDescription><S><F=N>");
		FORMAT.addField("<targetDescription><S><F=N>");
	}
	
	private String type;
	private String source;
	private String target;
	private Integer sourceInterface;
	private Integer targetInterface;
	private boolean directed;
	private int status;
	private String description;
	/**
	 * Starts at 1 rather than the float default of 0, so a link built without a width gets 1.
	 */
	private float width = 1;
	private Color sourceColor;
	private Color targetColor;
	private String sourceType;
	private String targetType;
	private String sourceDescription;
	private String targetDescription;
	
	public Link()
	{
	}
	
	/**
	 * Display details keep their initial values: status 0, width 1, and null colors, end types and
	 * descriptions.
	 */
	public Link(String type, String source, String target, Integer sourceInterface, Integer targetInterface, boolean directed)
	{
		this.type = type;
		this.source = source;
		this.target = target;
		this.sourceInterface = sourceInterface;
		this.targetInterface = targetInterface;
		this.directed = directed;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	public String getSource()
	{
		return source;
	}
	
	public void setSource(String source)
	{
		this.source = source;
	}
	
	public String getTarget()
	{
		return target;
	}
	
	public void setTarget(String target)
	{
		this.target = target;
	}
	
	public Integer getSourceInterface()
	{
		return sourceInterface;
	}
	
	public void setSourceInterface(Integer sourceInterface)
	{
		this.sourceInterface = sourceInterface;
	}
	
	public Integer getTargetInterface()
	{
		return targetInterface;
	}
	
	public void setTargetInterface(Integer targetInterface)
	{
		this.targetInterface = targetInterface;
	}
	
	public boolean isDirected()
	{
		return directed;
	}
	
	public void setDirected(boolean directed)
	{
		this.directed = directed;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public float getWidth()
	{
		return width;
	}
	
	public void setWidth(float width)
	{
		this.width = width;
	}
	
	public Color getSourceColor()
	{
		return sourceColor;
	}
	
	public void setSourceColor(Color sourceColor)
	{
		this.sourceColor = sourceColor;
	}
	
	public Color getTargetColor()
	{
		return targetColor;
	}
	
	public void setTargetColor(Color targetColor)
	{
		this.targetColor = targetColor;
	}
	
	public String getSourceType()
	{
		return sourceType;
	}
	
	public void setSourceType(String sourceType)
	{
		this.sourceType = sourceType;
	}
	
	public String getTargetType()
	{
		return targetType;
	}
	
	public void setTargetType(String targetType)
	{
		this.targetType = targetType;
	}
	
	public String getSourceDescription()
	{
		return sourceDescription;
	}
	
	public void setSourceDescription(String sourceDescription)
	{
		this.sourceDescription = sourceDescription;
	}
	
	public String getTargetDescription()
	{
		return targetDescription;
	}
	
	public void setTargetDescription(String targetDescription)
	{
		this.targetDescription = targetDescription;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (!(obj instanceof Link))
		{
			return false;
		}
		
		Link other = (Link) obj;
		
		// The type and direction must match in every case, so they are checked before the ends.
		if (!equal(type, other.type) || directed != other.directed)
		{
			return false;
		}
		
		// Same orientation: each end and its interface equal the other link's end on the same
		// side.
		boolean same = equal(source, other.source) && equal(target, other.target) && equal(sourceInterface, other.sourceInterface) && equal(targetInterface, other.targetInterface);
		
		// Only for an undirected link, where the check above has made the other link undirected
		// too: a link from A/1 to B/2 also equals one from B/2 to A/1.
		boolean reversed = !directed && equal(source, other.target) && equal(target, other.source) && equal(sourceInterface, other.targetInterface) && equal(targetInterface, other.sourceInterface);
		
		return same || reversed;
	}
	
	@Override
	public int hashCode()
	{
		// Each end's hash mixes its path with its interface, so swapping the ends swaps sourceEnd
		// and targetEnd.
		int sourceEnd = (source != null ? source.hashCode() : 0) * 31 + (sourceInterface != null ? sourceInterface.hashCode() : 0);
		int targetEnd = (target != null ? target.hashCode() : 0) * 31 + (targetInterface != null ? targetInterface.hashCode() : 0);
		// XOR is symmetric, so a reversed link gets the same hash as the original, which keeps
		// hashCode consistent with the crosswise match in equals. Directed links hash the same
		// way, even though they never equal their reverse.
		return (type != null ? type.hashCode() : 0) * 31 + (sourceEnd ^ targetEnd);
	}
	
	private static boolean equal(Object first, Object second)
	{
		// A null value matches only another null.
		return first == null ? second == null : first.equals(second);
	}
	
	@Override
	public String toString()
	{
		// For example, an undirected "l2" link from A/1 to B/2 prints as "l2: A/1 - B/2"; a
		// directed link uses " -> " instead, and a null interface drops its "/n" part.
		return type + ": " + source + (sourceInterface != null ? "/" + sourceInterface : "") + (directed ? " -> " : " - ") + target + (targetInterface != null ? "/" + targetInterface : "");
	}
}
