/*
 * Decides whether a table passes a boolean expression. Each call to pass builds a new Evaluator
 * over the given context manager, context, table and caller, and loads the environment map into
 * its environment resolver. It then evaluates once, or once per record until one is true. The only
 * state is the final expression, so calls share nothing but that expression.
 */
package com.renretec.aggregate.common.datatable;

import java.util.Map;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;

/**
 * Lets tables through when a boolean expression holds for them, for example the data of events
 * that an alert reacts to. The expression reads the table as its default table, the given context
 * as its default context, and the environment values as "{env/name}".
 */
public class DataTableFilter
{
	private final Expression filterExpression;
	
	public DataTableFilter(Expression filterExpression)
	{
		this.filterExpression = filterExpression;
	}
	
	public Expression getFilterExpression()
	{
		return filterExpression;
	}
	
	/**
	 * True if the expression is true for the table (an empty expression passes everything). With
	 * allRecords set, each record is tried as the default row and the table passes when any does;
	 * otherwise the first record is the default row.
	 */
	public boolean pass(DataTable table, Map<String, Object> environment, CallerController caller, ContextManager contextManager, Context context, boolean allRecords)
			throws SyntaxErrorException, EvaluationException
	{
		// A null expression, null text or text of only whitespace passes at once, without building
		// an evaluator.
		if (filterExpression == null || filterExpression.getText() == null || filterExpression.getText().trim().length() == 0)
		{
			return true;
		}
		
		Evaluator evaluator = new Evaluator(contextManager, context, table, caller);
		
		// A null environment is allowed and adds no values; duplicate names cannot occur because
		// the entries come from one map.
		if (environment != null)
		{
			for (Map.Entry<String, Object> entry : environment.entrySet())
			{
				evaluator.getEnvironmentResolver().set(entry.getKey(), entry.getValue());
			}
		}
		
		// Evaluates once, with the evaluator's starting default row, when allRecords is off, there
		// is no table, or the table has zero or one record.
		if (!allRecords || table == null || table.getRecordCount() <= 1)
		{
			return evaluator.evaluateToBoolean(filterExpression);
		}
		
		for (int i = 0; i < table.getRecordCount(); i++)
		{
			// Moves the default row so that row-relative references read record i. The loop stops
			// at the first true result: with 3 records and only the second true, two evaluations
			// run and the third record is never tried. Evaluation exceptions propagate to the
			// caller.
			evaluator.getDefaultResolver().setDefaultRow(i);
			
			if (evaluator.evaluateToBoolean(filterExpression))
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public String toString()
	{
		return String.valueOf(filterExpression);
	}
}
