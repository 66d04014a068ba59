/*
 * Built-in functions of the expression language: exists tells whether a name is known, and call
 * runs a function by name on its argument values and the running evaluation environment. Simple
 * text and number functions are computed inline, while table functions take a DataTable first
 * argument, where null usually gives null, and return a new table built from a new or cloned
 * format. Functions that run an expression per row or per context first parse its text, then
 * evaluate it in an environment derived from the caller's, with the default table and row or the
 * default context set. aggregate also stores its running accumulator there, and context lookups go
 * through the evaluator's default resolver, using its caller controller when it has one.
 */
package com.renretec.aggregate.common.expression;

import java.awt.Color;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.util.SyntaxErrorException;

/**
 * Functions callable in expressions. Text arguments are plain values; the functions that run an
 * expression per row or per context (filter, aggregate, addColumns, print) take its text and
 * evaluate it with that row (or context) as default, "{#row}" giving the row number and
 * "{env/previous}" the accumulator of aggregate.
 * <ul>
 * <li>startsWith(s, prefix), endsWith(s, suffix), contains(s, part), length(s)
 * <li>hasVariable(context, name), getVariable(context, name), dc() - the default context's path;
 * a context is given by its path (as "{.:}" gives it)
 * <li>records(table), cell(table, field), select(table, resultField, keyField, keyValue)
 * <li>filter(table, rowExpression), aggregate(tableOrMask, expression, initial),
 * print(table, rowExpression, separator)
 * <li>subtable(table, field...), removeColumns(table, field...), addColumns(table, fieldFormat,
 * rowExpression...), describe(table, field, description...)
 * <li>round(number), color(red, green, blue), date(year, month from 0, day, hour, minute, second)
 * <li>expressionEditorOptions(contextOrMask[, variable, entityType])
 * </ul>
 */
class Functions
{
	/**
	 * Key under which aggregate stores the accumulator in each derived environment; it is replaced
	 * before every row or context is evaluated.
	 */
	private static final String PREVIOUS = "previous";
	
	/**
	 * Must stay in step with the cases of call: a name listed here without a case would pass
	 * exists and then reach the default branch, which throws "Unknown function".
	 */
	private static final Set<String> NAMES = new HashSet<String>(Arrays.asList("startsWith", "endsWith", "contains", "length", "hasVariable", "getVariable", "dc", "records", "cell",
			"filter", "aggregate", "select", "subtable", "addColumns", "removeColumns", "describe", "print", "round", "color", "date", "expressionEditorOptions"));
	
	/**
	 * Case-sensitive: "Length" is not found.
	 */
	static boolean exists(String name)
	{
		return NAMES.contains(name);
	}
	
	/**
	 * args holds the argument values in call order; each case checks its own argument count,
	 * either inline or in its helper method.
	 */
	static Object call(String name, List<Object> args, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
	{
		switch (name)
		{
			case "startsWith":
				arity(name, args, 2, 2);
				// A null on either side gives false instead of throwing, and both values are
				// compared as text, so startsWith(123, 1) is true.
				return args.get(0) != null && args.get(1) != null && args.get(0).toString().startsWith(args.get(1).toString());
				
			case "endsWith":
				arity(name, args, 2, 2);
				return args.get(0) != null && args.get(1) != null && args.get(0).toString().endsWith(args.get(1).toString());
				
			case "contains":
				arity(name, args, 2, 2);
				return args.get(0) != null && args.get(1) != null && args.get(0).toString().contains(args.get(1).toString());
				
			case "length":
				arity(name, args, 1, 1);
				// Null has length 0, and non-text values are measured by their toString form.
				return args.get(0) != null ? args.get(0).toString().length() : 0;
				
			case "hasVariable":
				return hasVariable(args, environment);
				
			case "getVariable":
				return getVariable(args, environment);
				
			case "dc":
				arity(name, args, 0, 0);
				// Returns the path, not the Context, so the result can be passed to hasVariable or
				// getVariable, which accept paths.
				Context dc = resolver(environment).getDefaultContext(environment);
				return dc != null ? dc.getPath() : null;
				
			case "records":
				arity(name, args, 1, 1);
				DataTable counted = table(name, args.get(0));
				// A null table counts as 0 rows; a value that is not a table makes table() throw.
				return counted != null ? counted.getRecordCount() : 0;
				
			case "cell":
				return cell(args);
				
			case "filter":
				return filter(args, environment);
				
			case "aggregate":
				return aggregate(args, environment);
				
			case "select":
				return select(args);
				
			case "subtable":
				return subtable(args);
				
			case "addColumns":
				return addColumns(args, environment);
				
			case "removeColumns":
				return removeColumns(args);
				
			case "describe":
				return describe(args);
				
			case "print":
				return print(args, environment);
				
			case "round":
				arity(name, args, 1, 1);
				Number n = Values.toNumber(args.get(0));
				// Null and integral numbers come back unchanged; any other number is rounded half
				// up to a long, e.g. 2.5 gives 3 and -2.5 gives -2.
				if (n == null || n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte)
				{
					return n;
				}
				return Math.round(n.doubleValue());
				
			case "color":
				arity(name, args, 3, 3);
				// Each component must lie in 0..255, or the Color constructor throws
				// IllegalArgumentException.
				return new Color(Values.toInt(args.get(0)), Values.toInt(args.get(1)), Values.toInt(args.get(2)));
				
			case "date":
				arity(name, args, 6, 6);
				// GregorianCalendar counts months from 0, so month 0 is January; it is lenient by
				// default, so an out-of-range field rolls into the next unit. The result is a
				// java.util.Date in the default time zone.
				return new GregorianCalendar(Values.toInt(args.get(0)), Values.toInt(args.get(1)), Values.toInt(args.get(2)), Values.toInt(args.get(3)), Values.toInt(args.get(4)),
						Values.toInt(args.get(5))).getTime();
				
			case "expressionEditorOptions":
				arity(name, args, 1, 3);
				// arity allows 1 to 3 arguments, so exactly two is rejected here: a variable must
				// come with an entity type.
				if (args.size() == 2)
				{
					throw new EvaluationException("expressionEditorOptions takes a context, or a context, a variable and an entity type");
				}
				// Missing optional arguments are passed on as null.
				return StringFieldFormat.encodeExpressionEditorOptions(string(args.get(0)), args.size() > 1 ? string(args.get(1)) : null, args.size() > 2 ? Values.toInt(args.get(2)) : null);
				
			default:
				throw new EvaluationException("Unknown function: " + name);
		}
	}
	
	/**
	 * Both bounds are inclusive; Integer.MAX_VALUE as max means no upper limit.
	 */
	private static void arity(String name, List<Object> args, int min, int max) throws EvaluationException
	{
		if (args.size() < min || args.size() > max)
		{
			throw new EvaluationException("Wrong number of arguments of " + name + ": " + args.size());
		}
	}
	
	private static String string(Object value)
	{
		return value != null ? value.toString() : null;
	}
	
	/**
	 * Null passes through so callers can answer a missing table with null; any other non-table
	 * value is an error naming the function.
	 */
	private static DataTable table(String function, Object value) throws EvaluationException
	{
		if (value == null || value instanceof DataTable)
		{
			return (DataTable) value;
		}
		
		throw new EvaluationException("Table expected as the first argument of " + function + " instead of: " + value);
	}
	
	private static DefaultReferenceResolver resolver(EvaluationEnvironment environment)
	{
		return environment.getEvaluator().getDefaultResolver();
	}
	
	/**
	 * A Context is used as is; any other value is taken as a path and looked up by the resolver,
	 * and callers treat a null result as not found.
	 */
	private static Context context(Object value, EvaluationEnvironment environment) throws EvaluationException
	{
		if (value == null || value instanceof Context)
		{
			return (Context) value;
		}
		
		return resolver(environment).findContext(value.toString(), environment);
	}
	
	private static Expression expression(String function, Object value) throws SyntaxErrorException, EvaluationException
	{
		if (value == null)
		{
			throw new EvaluationException("Expression expected as an argument of " + function);
		}
		
		Expression expression = new Expression(value.toString());
		// Reaching the root parses the text now, before any row is evaluated, so a malformed
		// expression fails even when the table has no rows.
		expression.getRoot();
		return expression;
	}
	
	private static Object evaluateForRow(Expression expression, DataTable table, int row, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
	{
		// A derived environment keeps the default table and row of this evaluation out of the
		// caller's environment; the outer environment's evaluator runs it.
		EvaluationEnvironment rowEnvironment = environment.derive();
		rowEnvironment.setDefaultTable(table);
		rowEnvironment.setDefaultRow(row);
		return environment.getEvaluator().evaluate(expression, rowEnvironment);
	}
	
	private static Object hasVariable(List<Object> args, EvaluationEnvironment environment) throws EvaluationException
	{
		arity("hasVariable", args, 2, 2);
		
		Context con = context(args.get(0), environment);
		
		// Unlike getVariable, an unknown context or a null name gives false instead of throwing.
		if (con == null || args.get(1) == null)
		{
			return false;
		}
		
		CallerController caller = resolver(environment).getCallerController();
		// Uses the overload that takes the caller controller when the resolver has one, otherwise
		// the plain overload.
		VariableDefinition vd = caller != null ? con.getVariableDefinition(args.get(1).toString(), caller) : con.getVariableDefinition(args.get(1).toString());
		return vd != null;
	}
	
	private static Object getVariable(List<Object> args, EvaluationEnvironment environment) throws EvaluationException
	{
		arity("getVariable", args, 2, 2);
		
		Context con = context(args.get(0), environment);
		
		if (con == null)
		{
			// Throws where hasVariable would answer false.
			throw new EvaluationException("Context not found or not accessible: " + args.get(0));
		}
		
		CallerController caller = resolver(environment).getCallerController();
		
		try
		{
			return caller != null ? con.getVariable(string(args.get(1)), caller) : con.getVariable(string(args.get(1)));
		}
		catch (ContextException ex)
		{
			// Wraps the context failure with the variable name and context path, keeping the
			// original as cause.
			throw new EvaluationException("Error getting variable '" + args.get(1) + "' of " + con.getPath() + ": " + ex.getMessage(), ex);
		}
	}
	
	private static Object cell(List<Object> args) throws EvaluationException
	{
		arity("cell", args, 2, 2);
		
		DataTable table = table("cell", args.get(0));
		
		// Null or empty tables give null without checking the field; the field name is validated
		// only when there is a row.
		if (table == null || table.getRecordCount() == 0)
		{
			return null;
		}
		
		String field = string(args.get(1));
		
		if (!table.getFormat().hasField(field))
		{
			throw new EvaluationException("Field '" + field + "' not found in table: " + table.getFormat());
		}
		
		// The row count was checked above, so the table has at least one record to read from.
		return table.rec().getValue(field);
	}
	
	private static Object filter(List<Object> args, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
	{
		arity("filter", args, 2, 2);
		
		DataTable table = table("filter", args.get(0));
		
		if (table == null)
		{
			return null;
		}
		
		Expression expression = expression("filter", args.get(1));
		
		// The result shares the source's format, and each matching record is cloned into it.
		DataTable res = new DataTable(table.getFormat());
		
		for (int i = 0; i < table.getRecordCount(); i++)
		{
			// The per-row result is converted with Values.toBoolean; rows are visited in index
			// order, so the result keeps the source order.
			if (Values.toBoolean(evaluateForRow(expression, table, i, environment)))
			{
				res.addRecord(table.getRecord(i).clone());
			}
		}
		
		return res;
	}
	
	private static Object aggregate(List<Object> args, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
	{
		arity("aggregate", args, 3, 3);
		
		// Parsed before the first argument is inspected, so a bad expression fails even for a null
		// table or mask.
		Expression expression = expression("aggregate", args.get(1));
		
		// The initial value seeds the accumulator, and each evaluation's result becomes "previous"
		// for the next. With initial 0 and an expression adding 1 to previous, three rows give 3;
		// zero rows or contexts return the initial value.
		Object accumulator = args.get(2);
		
		if (args.get(0) instanceof DataTable)
		{
			DataTable table = (DataTable) args.get(0);
			
			for (int i = 0; i < table.getRecordCount(); i++)
			{
				EvaluationEnvironment rowEnvironment = environment.derive();
				rowEnvironment.setDefaultTable(table);
				rowEnvironment.setDefaultRow(i);
				rowEnvironment.setValue(PREVIOUS, accumulator);
				accumulator = environment.getEvaluator().evaluate(expression, rowEnvironment);
			}
			
			return accumulator;
		}
		
		// A null first argument returns the initial value without needing a context manager.
		if (args.get(0) == null)
		{
			return accumulator;
		}
		
		DefaultReferenceResolver resolver = resolver(environment);
		ContextManager cm = resolver.getContextManager();
		
		if (cm == null)
		{
			throw new EvaluationException("No context manager to expand mask: " + args.get(0));
		}
		
		// Any other value is taken as a context mask and expanded with the resolver's caller
		// controller; each context found is then evaluated as the default context, in list order.
		List<Context> contexts = ContextUtils.expandMaskToContexts(args.get(0).toString(), cm, resolver.getCallerController());
		
		for (Context con : contexts)
		{
			EvaluationEnvironment contextEnvironment = environment.derive();
			contextEnvironment.setDefaultContext(con);
			contextEnvironment.setValue(PREVIOUS, accumulator);
			accumulator = environment.getEvaluator().evaluate(expression, contextEnvironment);
		}
		
		return accumulator;
	}
	
	private static Object select(List<Object> args) throws EvaluationException
	{
		arity("select", args, 4, 4);
		
		DataTable table = table("select", args.get(0));
		
		if (table == null)
		{
			return null;
		}
		
		String resultField = string(args.get(1));
		String keyField = string(args.get(2));
		
		// Both fields must exist, even when the table is empty.
		if (!table.getFormat().hasField(resultField) || !table.getFormat().hasField(keyField))
		{
			throw new EvaluationException("Field '" + resultField + "' or '" + keyField + "' not found in table: " + table.getFormat());
		}
		
		// Linear scan that returns the result field of the first matching record; later records
		// with the same key are ignored, and no match gives null.
		for (DataRecord rec : table)
		{
			if (Values.equal(rec.getValue(keyField), args.get(3)))
			{
				return rec.getValue(resultField);
			}
		}
		
		return null;
	}
	
	private static FieldFormat<?> field(TableFormat format, Object name) throws EvaluationException
	{
		// A null name and an unknown name end in the same error.
		FieldFormat<?> ff = name != null ? format.getField(name.toString()) : null;
		
		if (ff == null)
		{
			throw new EvaluationException("Field '" + name + "' not found in table: " + format);
		}
		
		return ff;
	}
	
	/**
	 * Builds a table of the given format and appends the source records to it; every table-shaping
	 * function returns such a copy, built on a new or cloned format.
	 */
	private static DataTable copy(DataTable source, TableFormat format)
	{
		DataTable res = new DataTable(format);
		res.append(source);
		return res;
	}
	
	private static Object subtable(List<Object> args) throws EvaluationException
	{
		arity("subtable", args, 1, Integer.MAX_VALUE);
		
		DataTable table = table("subtable", args.get(0));
		
		if (table == null)
		{
			return null;
		}
		
		// A new, empty format filled in argument order with clones of the source fields; with no
		// names given, the result has no fields.
		TableFormat format = new TableFormat();
		
		for (Object name : args.subList(1, args.size()))
		{
			format.addField(field(table.getFormat(), name).clone());
		}
		
		return copy(table, format);
	}
	
	private static Object removeColumns(List<Object> args) throws EvaluationException
	{
		arity("removeColumns", args, 1, Integer.MAX_VALUE);
		
		DataTable table = table("removeColumns", args.get(0));
		
		if (table == null)
		{
			return null;
		}
		
		// The format is cloned before removing, and names are checked against the shrinking clone,
		// so naming a column twice fails the second time.
		TableFormat format = table.getFormat().clone();
		
		for (Object name : args.subList(1, args.size()))
		{
			format.removeField(field(format, name).getName());
		}
		
		return copy(table, format);
	}
	
	private static Object describe(List<Object> args) throws EvaluationException
	{
		// Needs an odd count, a table followed by pairs: 3 arguments pass, and 2 or 4 are
		// rejected.
		if (args.isEmpty() || args.size() % 2 == 0)
		{
			throw new EvaluationException("describe takes a table followed by pairs of field and description");
		}
		
		DataTable table = table("describe", args.get(0));
		
		if (table == null)
		{
			return null;
		}
		
		TableFormat format = table.getFormat().clone();
		
		for (int i = 1; i < args.size(); i += 2)
		{
			field(format, args.get(i)).setDescription(string(args.get(i + 1)));
		}
		
		return copy(table, format);
	}
	
	private static Object addColumns(List<Object> args, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
	{
		if (args.isEmpty() || args.size() % 2 == 0)
		{
			throw new EvaluationException("addColumns takes a table followed by pairs of field format and expression");
		}
		
		DataTable table = table("addColumns", args.get(0));
		
		if (table == null)
		{
			return null;
		}
		
		TableFormat format = table.getFormat().clone();
		
		// Number of pairs: with 5 arguments there are 2 columns, with formats at indexes 1 and 3
		// and expressions at 2 and 4.
		String[] names = new String[(args.size() - 1) / 2];
		Expression[] expressions = new Expression[names.length];
		
		for (int i = 0; i < names.length; i++)
		{
			FieldFormat<?> ff;
			
			try
			{
				// A null format text throws a NullPointerException at trim; like any runtime
				// failure of create or addField, it is reported as an illegal field format.
				ff = FieldFormat.create(string(args.get(1 + i * 2)).trim());
				format.addField(ff);
			}
			catch (RuntimeException ex)
			{
				throw new EvaluationException("Illegal field format '" + args.get(1 + i * 2) + "': " + ex.getMessage(), ex);
			}
			
			names[i] = ff.getName();
			// Every expression is parsed before any row is evaluated.
			expressions[i] = expression("addColumns", args.get(2 + i * 2));
		}
		
		// Copied only after all new fields are added, so every result record has the new columns.
		DataTable res = copy(table, format);
		
		for (int row = 0; row < table.getRecordCount(); row++)
		{
			for (int i = 0; i < names.length; i++)
			{
				// Expressions are evaluated against the source table, not res, so a new column
				// cannot read another column computed in the same call.
				res.getRecord(row).setValueSmart(names[i], evaluateForRow(expressions[i], table, row, environment));
			}
		}
		
		return res;
	}
	
	private static Object print(List<Object> args, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException
	{
		arity("print", args, 3, 3);
		
		DataTable table = table("print", args.get(0));
		
		if (table == null)
		{
			return null;
		}
		
		Expression expression = expression("print", args.get(1));
		// A null separator joins values with nothing between them.
		String separator = args.get(2) != null ? args.get(2).toString() : "";
		
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		
		for (int i = 0; i < table.getRecordCount(); i++)
		{
			Object value = evaluateForRow(expression, table, i, environment);
			
			// Null results are skipped along with their separator: values "a", null, "b" with ", "
			// give "a, b".
			if (value == null)
			{
				continue;
			}
			
			if (!first)
			{
				sb.append(separator);
			}
			
			sb.append(value);
			first = false;
		}
		
		// An empty table, or one whose values are all null, gives "", while a null table gives
		// null.
		return sb.toString();
	}
}
