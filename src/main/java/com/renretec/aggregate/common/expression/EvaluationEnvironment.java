package com.renretec.aggregate.common.expression;

import java.util.HashMap;
import java.util.Map;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;

/**
 * State of one evaluation: the evaluator running it, the environment values it adds (read through
 * "{env/name}", for example the accumulator "previous" of aggregate) and the default context, table
 * and row it uses instead of those of the default resolver. Functions that evaluate an expression
 * per row or per context (filter, aggregate, print, addColumns) run it in a derived environment.
 */
public class EvaluationEnvironment
{
	private final Evaluator evaluator;
	
	private final Map<String, Object> values;
	
	private boolean defaultContextSet;
	private Context defaultContext;
	
	private boolean defaultTableSet;
	private DataTable defaultTable;
	
	private boolean defaultRowSet;
	private Integer defaultRow;
	
	EvaluationEnvironment(Evaluator evaluator)
	{
		this.evaluator = evaluator;
		this.values = new HashMap<String, Object>();
	}
	
	private EvaluationEnvironment(EvaluationEnvironment parent)
	{
		this.evaluator = parent.evaluator;
		this.values = new HashMap<String, Object>(parent.values);
		this.defaultContextSet = parent.defaultContextSet;
		this.defaultContext = parent.defaultContext;
		this.defaultTableSet = parent.defaultTableSet;
		this.defaultTable = parent.defaultTable;
		this.defaultRowSet = parent.defaultRowSet;
		this.defaultRow = parent.defaultRow;
	}
	
	/**
	 * Copy that can be changed without affecting this environment.
	 */
	EvaluationEnvironment derive()
	{
		return new EvaluationEnvironment(this);
	}
	
	Evaluator getEvaluator()
	{
		return evaluator;
	}
	
	boolean hasValue(String name)
	{
		return values.containsKey(name);
	}
	
	Object getValue(String name)
	{
		return values.get(name);
	}
	
	void setValue(String name, Object value)
	{
		values.put(name, value);
	}
	
	boolean isDefaultContextSet()
	{
		return defaultContextSet;
	}
	
	Context getDefaultContext()
	{
		return defaultContext;
	}
	
	void setDefaultContext(Context defaultContext)
	{
		this.defaultContextSet = true;
		this.defaultContext = defaultContext;
	}
	
	boolean isDefaultTableSet()
	{
		return defaultTableSet;
	}
	
	DataTable getDefaultTable()
	{
		return defaultTable;
	}
	
	void setDefaultTable(DataTable defaultTable)
	{
		this.defaultTableSet = true;
		this.defaultTable = defaultTable;
	}
	
	boolean isDefaultRowSet()
	{
		return defaultRowSet;
	}
	
	Integer getDefaultRow()
	{
		return defaultRow;
	}
	
	void setDefaultRow(Integer defaultRow)
	{
		this.defaultRowSet = true;
		this.defaultRow = defaultRow;
	}
}
