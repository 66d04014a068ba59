/*
 * Turns a positional list of parameters into a table: it resolves the format, checks the parameter
 * count, evaluates any Expression through the given evaluator, and assigns value i to field i.
 */
package com.renretec.aggregate.common.datatable;

import java.util.List;

import com.renretec.aggregate.common.expression.EvaluationEnvironment;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;

/**
 * Builds tables from lists of values, for example the input of a function from the parameters
 * written in a query.
 */
public class DataTableConstruction
{
	/**
	 * One-record table of the format whose fields take the parameters in order. An Expression
	 * parameter is evaluated first (in the environment if one is given); every value is then
	 * converted to its field (text is parsed for non-text fields). Fields without a parameter keep
	 * their default values. A null format stands for an empty one; more parameters than fields
	 * throw IllegalArgumentException.
	 */
	public static DataTable constructTable(List<?> parameters, TableFormat format, Evaluator evaluator, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
	{
		TableFormat tf = format != null ? format : TableFormat.EMPTY_FORMAT;
		
		// The count is checked before any table is made. For example, 3 parameters for a 2-field
		// format throw here.
		if (parameters.size() > tf.getFieldCount())
		{
			throw new IllegalArgumentException("Too many parameters (" + parameters.size() + ") for format: " + tf);
		}
		
		DataTable table = new DataTable(tf);
		
		// With no fields the result has zero records, not one, and an empty parameter list is the
		// only way to get here.
		if (tf.getFieldCount() == 0)
		{
			return table;
		}
		
		DataRecord rec = table.addRecord();
		
		// Parameters fill fields by position. Fields past the end of the list keep the defaults
		// that addRecord gave them.
		for (int i = 0; i < parameters.size(); i++)
		{
			Object value = parameters.get(i);
			
			// The evaluator is only used when an Expression appears, so a list of plain values
			// needs none.
			if (value instanceof Expression)
			{
				value = evaluator.evaluate((Expression) value, environment);
			}
			
			rec.setValueSmart(tf.getField(i).getName(), value);
		}
		
		return table;
	}
}
