/*
 * Conjunction of QueryConditions: matches returns false at the first condition that fails, so a
 * query with no conditions matches every record.
 */
package com.renretec.aggregate.common.datatable;

import java.util.Arrays;
import java.util.List;

/**
 * Query that selects the records meeting all of its conditions.
 */
public class DataTableQuery
{
	private final List<QueryCondition> conditions;
	
	public DataTableQuery(QueryCondition... conditions)
	{
		this.conditions = Arrays.asList(conditions);
	}
	
	boolean matches(DataRecord rec)
	{
		for (QueryCondition condition : conditions)
		{
			if (!condition.matches(rec))
			{
				return false;
			}
		}
		
		return true;
	}
}
