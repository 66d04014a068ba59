/*
 * Turns parsed references into values during expression evaluation. resolveReference sends
 * references without context or entity to the default table. Otherwise it finds the context
 * through findContext or the default context, then treats the reference as a context property, a
 * variable or a function, with fieldValue reading fields. The default context, table and row come
 * from the evaluation environment when it has set them, and from this resolver's fields otherwise.
 * The context manager and caller controller are set on the resolver and used for every lookup and
 * call.
 */
package com.renretec.aggregate.common.expression;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.SyntaxErrorException;

/**
 * Resolver of references without a schema. A reference without context and entity reads the
 * default table: "{field}" is the field in the default row (row 0 if none is set), "{field[n]}" the
 * field in row n, "{}" the table itself and "{#row}" the default row number. Other references go
 * through the context manager with the caller controller: "ctx:" is the context's path, "ctx:#type",
 * "#icon" and "#description" its properties, a variable gives its value table (a field of it, the
 * field in row 0 or the given row, and "#writable" whether it can be written), and a function is
 * called with its parameters (a lone table parameter is the whole input unless the input is one
 * table field; otherwise the parameters fill the input record) and gives its output. A field may carry "#svdesc" (description of its
 * selection value) or "#options" (the selection values). Events and actions have no value.
 */
public class DefaultReferenceResolver extends AbstractReferenceResolver
{
	private static final String PROPERTY_ROW = "row";
	private static final String PROPERTY_TYPE = "type";
	private static final String PROPERTY_ICON = "icon";
	private static final String PROPERTY_DESCRIPTION = "description";
	private static final String PROPERTY_WRITABLE = "writable";
	private static final String PROPERTY_SELECTION_VALUE_DESCRIPTION = "svdesc";
	private static final String PROPERTY_OPTIONS = "options";
	
	/**
	 * Needed only for paths that do not name the default context; findContext throws without it.
	 */
	private ContextManager contextManager;
	
	/**
	 * May be null. Variable reads and definitions then use the context's overloads that take no
	 * caller, while function calls receive the null as is.
	 */
	private CallerController callerController;
	
	private Context defaultContext;
	
	private DataTable defaultTable;
	
	/**
	 * Null means row 0, both for field references and for {#row}.
	 */
	private Integer defaultRow;
	
	public DefaultReferenceResolver()
	{
	}
	
	public DefaultReferenceResolver(DataTable defaultTable)
	{
		this.defaultTable = defaultTable;
	}
	
	public ContextManager getContextManager()
	{
		return contextManager;
	}
	
	public void setContextManager(ContextManager contextManager)
	{
		this.contextManager = contextManager;
	}
	
	public CallerController getCallerController()
	{
		return callerController;
	}
	
	public void setCallerController(CallerController callerController)
	{
		this.callerController = callerController;
	}
	
	public Context getDefaultContext()
	{
		return defaultContext;
	}
	
	public void setDefaultContext(Context defaultContext)
	{
		this.defaultContext = defaultContext;
	}
	
	public DataTable getDefaultTable()
	{
		return defaultTable;
	}
	
	public void setDefaultTable(DataTable defaultTable)
	{
		this.defaultTable = defaultTable;
	}
	
	public Integer getDefaultRow()
	{
		return defaultRow;
	}
	
	public void setDefaultRow(Integer defaultRow)
	{
		this.defaultRow = defaultRow;
	}
	
	Context getDefaultContext(EvaluationEnvironment environment)
	{
		// The environment wins whenever it reports the default as set, even if the value it gives
		// is null; otherwise the resolver's own field is used. The two methods below work the same
		// way.
		return environment != null && environment.isDefaultContextSet() ? environment.getDefaultContext() : defaultContext;
	}
	
	DataTable getDefaultTable(EvaluationEnvironment environment)
	{
		return environment != null && environment.isDefaultTableSet() ? environment.getDefaultTable() : defaultTable;
	}
	
	Integer getDefaultRow(EvaluationEnvironment environment)
	{
		return environment != null && environment.isDefaultRowSet() ? environment.getDefaultRow() : defaultRow;
	}
	
	/**
	 * The context of a path: "." is the default context, ".name" a path below it, anything else an
	 * absolute path looked up with the caller controller. Null if it does not exist or the caller
	 * cannot see it.
	 */
	Context findContext(String path, EvaluationEnvironment environment) throws EvaluationException
	{
		Context def = getDefaultContext(environment);
		
		// Relative paths are joined to the default path. E.g. a default of "users.admin" with path
		// ".devices" gives "users.admin.devices". With a root default (empty path) the dot is
		// dropped, so ".users" gives "users".
		if (path.startsWith("."))
		{
			if (def == null)
			{
				throw new EvaluationException("No default context to resolve '" + path + "'");
			}
			
			if (path.length() == 1)
			{
				return def;
			}
			
			path = def.getPath().length() > 0 ? def.getPath() + path : path.substring(1);
		}
		
		// Returns the default context without a lookup, so a path naming it works even with no
		// context manager.
		if (def != null && path.equals(def.getPath()))
		{
			return def;
		}
		
		if (contextManager == null)
		{
			throw new EvaluationException("No context manager to find context '" + path + "'");
		}
		
		return contextManager.get(path, callerController);
	}
	
	@Override
	public Object resolveReference(Reference ref, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException, ContextException
	{
		if (ref.getContext() == null && ref.getEntity() == null)
		{
			return resolveDefaultTableReference(ref, environment);
		}
		
		Context con;
		
		// An explicit context must be found. Without one, a default context is required, so e.g.
		// {var} fails when no default context is set.
		if (ref.getContext() != null)
		{
			con = findContext(ref.getContext(), environment);
			
			if (con == null)
			{
				throw new EvaluationException("Context '" + ref.getContext() + "' not found or not accessible");
			}
		}
		else
		{
			con = getDefaultContext(environment);
			
			if (con == null)
			{
				throw new EvaluationException("No default context for reference {" + ref.getImage() + "}");
			}
		}
		
		// With no entity, a field has nothing to belong to and is rejected; only context
		// properties remain.
		if (ref.getEntity() == null)
		{
			if (ref.getField() != null)
			{
				throw new EvaluationException("Field without entity in reference {" + ref.getImage() + "}");
			}
			
			return resolveContextProperty(con, ref);
		}
		
		// Entity type 1 is read as a variable and 2 as a function. Every other type falls to the
		// error below.
		switch (ref.getEntityType())
		{
			case 1:
				return resolveVariable(con, ref);
				
			case 2:
				return resolveFunction(con, ref, environment);
				
			default:
				throw new EvaluationException("Reference {" + ref.getImage() + "} names an event or action, which has no value");
		}
	}
	
	private Object resolveDefaultTableReference(Reference ref, EvaluationEnvironment environment) throws EvaluationException
	{
		DataTable table = getDefaultTable(environment);
		Integer row = getDefaultRow(environment);
		
		// With no field, {} returns the default table as it is, even when it is null. Only field
		// references below require a table.
		if (ref.getField() == null)
		{
			if (ref.getProperty() == null)
			{
				return table;
			}
			
			if (PROPERTY_ROW.equals(ref.getProperty()))
			{
				// A null default row reports 0, the same row a field reference falls back to.
				return row != null ? row : Integer.valueOf(0);
			}
			
			throw new EvaluationException("Unknown property in reference {" + ref.getImage() + "}");
		}
		
		if (table == null)
		{
			throw new EvaluationException("No default table for reference {" + ref.getImage() + "}");
		}
		
		// Row precedence is the reference's own row, then the default row, then 0. E.g. {name[2]}
		// reads row 2 whatever the default row is.
		return fieldValue(table, ref, ref.getRow() != null ? ref.getRow() : (row != null ? row : 0));
	}
	
	private Object resolveContextProperty(Context con, Reference ref) throws EvaluationException
	{
		String property = ref.getProperty();
		
		if (property == null)
		{
			return con.getPath();
		}
		
		if (PROPERTY_TYPE.equals(property))
		{
			return con.getType();
		}
		
		if (PROPERTY_ICON.equals(property))
		{
			return con.getIconId();
		}
		
		if (PROPERTY_DESCRIPTION.equals(property))
		{
			return con.getDescription();
		}
		
		// Any other property, e.g. row or writable, is an error at context level.
		throw new EvaluationException("Unknown context property in reference {" + ref.getImage() + "}");
	}
	
	private Object resolveVariable(Context con, Reference ref) throws EvaluationException, ContextException
	{
		// #writable is accepted only without a field. With a field, the property goes to
		// fieldValue, which knows only options and svdesc.
		if (ref.getField() == null && ref.getProperty() != null)
		{
			if (!PROPERTY_WRITABLE.equals(ref.getProperty()))
			{
				throw new EvaluationException("Unknown variable property in reference {" + ref.getImage() + "}");
			}
			
			// Reads the definition rather than the value, so checking writability does not fetch
			// the variable.
			VariableDefinition vd = callerController != null ? con.getVariableDefinition(ref.getEntity(), callerController) : con.getVariableDefinition(ref.getEntity());
			
			if (vd == null)
			{
				throw new EvaluationException("Variable '" + ref.getEntity() + "' not found in " + con.getPath());
			}
			
			return vd.isWritable();
		}
		
		DataTable value = callerController != null ? con.getVariable(ref.getEntity(), callerController) : con.getVariable(ref.getEntity());
		
		if (ref.getField() == null)
		{
			return value;
		}
		
		// Variables ignore the default row and use the reference's own row or 0.
		return fieldValue(value, ref, ref.getRow() != null ? ref.getRow() : 0);
	}
	
	private Object resolveFunction(Context con, Reference ref, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException, ContextException
	{
		List<Object> parameters = new ArrayList<Object>();
		
		// Expression parameters are evaluated in order, with the environment's evaluator or, when
		// there is no environment, a new Evaluator over this resolver. Other parameters are passed
		// as given.
		for (Object parameter : ref.getParameters())
		{
			if (parameter instanceof Expression)
			{
				Evaluator evaluator = environment != null ? environment.getEvaluator() : new Evaluator(this);
				parameters.add(evaluator.evaluate((Expression) parameter, environment));
			}
			else
			{
				parameters.add(parameter);
			}
		}
		
		DataTable output;
		
		if (parameters.isEmpty())
		{
			output = con.callFunction(ref.getEntity(), callerController);
		}
		else if (parameters.size() == 1 && parameters.get(0) instanceof DataTable && !takesOneTable(con.getFunctionDefinition(ref.getEntity())))
		{
			// A lone table becomes the whole input of the call. When the function's input is a
			// single table field, the table goes through the array call below instead and becomes
			// the value of that field.
			output = con.callFunction(ref.getEntity(), callerController, (DataTable) parameters.get(0));
		}
		else
		{
			output = con.callFunction(ref.getEntity(), callerController, parameters.toArray());
		}
		
		if (ref.getField() == null)
		{
			return output;
		}
		
		// As with variables, a function's output uses the reference's own row or 0, never the
		// default row.
		return fieldValue(output, ref, ref.getRow() != null ? ref.getRow() : 0);
	}
	
	/**
	 * True if the function's input is a single table field, so that a table parameter is the value
	 * of that field rather than the whole input.
	 */
	private static boolean takesOneTable(FunctionDefinition def)
	{
		// A missing definition or input format counts as false, so a lone table is then passed as
		// the whole input.
		TableFormat input = def != null ? def.getInputFormat() : null;
		return input != null && input.getFieldCount() == 1 && input.getField(0).getType() == FieldFormat.TABLE_FIELD;
	}
	
	private static Object fieldValue(DataTable table, Reference ref, int row) throws EvaluationException
	{
		// Covers a variable or function that returned no table.
		if (table == null)
		{
			throw new EvaluationException("No table to read field of reference {" + ref.getImage() + "}");
		}
		
		FieldFormat<?> ff = table.getFormat().getField(ref.getField());
		
		if (ff == null)
		{
			throw new EvaluationException("Field '" + ref.getField() + "' not found for reference {" + ref.getImage() + "}");
		}
		
		String property = ref.getProperty();
		
		// #options needs no row, so it is answered before the row check and also works on empty
		// tables. The result is an ordered copy of the selection values, or null when the field
		// has none.
		if (PROPERTY_OPTIONS.equals(property))
		{
			return ff.hasSelectionValues() ? new LinkedHashMap<Object, String>(ff.getSelectionValues()) : null;
		}
		
		// Past this point the property is either svdesc or absent.
		if (property != null && !PROPERTY_SELECTION_VALUE_DESCRIPTION.equals(property))
		{
			throw new EvaluationException("Unknown field property in reference {" + ref.getImage() + "}");
		}
		
		// E.g. row 3 of a table with 3 records fails, since its rows are numbered 0 to 2.
		if (row < 0 || row >= table.getRecordCount())
		{
			throw new EvaluationException("Row " + row + " not found for reference {" + ref.getImage() + "}: the table has " + table.getRecordCount() + " records");
		}
		
		Object value = table.getRecord(row).getValue(ref.getField());
		
		if (property == null)
		{
			return value;
		}
		
		// For svdesc, the value's description is looked up among the selection values. A value
		// without a description falls back to its text, e.g. 5 with no entry gives "5", and null
		// stays null.
		String description = ff.hasSelectionValues() ? ff.getSelectionValues().get(value) : null;
		
		return description != null ? description : (value != null ? value.toString() : null);
	}
}
