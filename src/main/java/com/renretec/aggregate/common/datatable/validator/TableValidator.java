/*
 * Contract for a rule checked against a whole table rather than against single values.
 */
package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Rule that a whole table must follow.
 */
public interface TableValidator
{
	/**
	 * Returns normally if the table follows the rule, else throws.
	 */
	void validate(DataTable table) throws ValidationException;
}
