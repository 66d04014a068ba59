/*
 * Holds the declaration of one context function. All constructors lead to the five-argument one,
 * and the permissions, implementation object and concurrent flag are set afterwards through
 * setters. Definitions are ordered by the shared entity comparison. Equality compares the entity
 * data plus both formats, the permissions, the implementation object and the concurrent flag.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.util.Util;

/**
 * Declares a function of a context: its input and output formats (null or EMPTY_FORMAT for none),
 * the permissions needed to call it (the context's own when null) and, optionally, the object
 * implementing it; without one, the context's callF&lt;name&gt; method runs. A function that is not
 * concurrent runs under its execution lock (see FunctionData).
 */
public class FunctionDefinition extends AbstractEntityDefinition implements Comparable<FunctionDefinition>
{
	private TableFormat inputFormat;
	
	private TableFormat outputFormat;
	
	private Permissions permissions;
	
	private FunctionImplementation implementation;
	
	/**
	 * Defaults to false, so a new function runs under its execution lock until it is marked
	 * concurrent.
	 */
	private boolean concurrent;
	
	public FunctionDefinition(String name, TableFormat inputFormat, TableFormat outputFormat)
	{
		this(name, inputFormat, outputFormat, null, null);
	}
	
	public FunctionDefinition(String name, TableFormat inputFormat, TableFormat outputFormat, String description)
	{
		this(name, inputFormat, outputFormat, description, null);
	}
	
	public FunctionDefinition(String name, TableFormat inputFormat, TableFormat outputFormat, String description, String group)
	{
		super(name, description, group);
		this.inputFormat = inputFormat;
		this.outputFormat = outputFormat;
	}
	
	public TableFormat getInputFormat()
	{
		return inputFormat;
	}
	
	public TableFormat getOutputFormat()
	{
		return outputFormat;
	}
	
	public Permissions getPermissions()
	{
		return permissions;
	}
	
	public void setPermissions(Permissions permissions)
	{
		this.permissions = permissions;
	}
	
	public FunctionImplementation getImplementation()
	{
		return implementation;
	}
	
	public void setImplementation(FunctionImplementation implementation)
	{
		this.implementation = implementation;
	}
	
	public boolean isConcurrent()
	{
		return concurrent;
	}
	
	public void setConcurrent(boolean concurrent)
	{
		this.concurrent = concurrent;
	}
	
	@Override
	public FunctionDefinition clone()
	{
		try
		{
			// Shallow copy: unlike EventDefinition.clone, nothing is duplicated, so the formats,
			// permissions and implementation object stay shared with the original.
			return (FunctionDefinition) super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
	
	@Override
	public int compareTo(FunctionDefinition other)
	{
		return compareEntity(other);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (!(obj instanceof FunctionDefinition))
		{
			return false;
		}
		
		FunctionDefinition other = (FunctionDefinition) obj;
		
		// Implementations are compared through Util.equals, so whether two definitions are equal
		// depends on how their implementation objects compare.
		return equalsEntity(other) && Util.equals(inputFormat, other.inputFormat) && Util.equals(outputFormat, other.outputFormat)
				&& equalPermissions(permissions, other.permissions) && Util.equals(implementation, other.implementation) && concurrent == other.concurrent;
	}
	
	@Override
	public int hashCode()
	{
		// The hash comes from the superclass alone; the formats, permissions, implementation and
		// concurrent flag compared in equals do not change it.
		return super.hashCode();
	}
}
