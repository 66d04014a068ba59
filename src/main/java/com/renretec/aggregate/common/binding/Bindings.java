/*
 * Converts between lists of extended bindings and tables of FORMAT, one record per binding, in
 * both directions. bindingsToDataTable writes each binding's target image, expression text, flags,
 * period and activator image. bindingsFromDataTable parses those strings back, checks the
 * expression syntax and rebuilds the evaluation options, so a table edited by hand is validated on
 * the way in. Both methods rely on the field name constants below to stay in step.
 */
package com.renretec.aggregate.common.binding;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;

/**
 * Extended bindings as table records, so they can be edited like any data: the target reference,
 * the expression, the startup and event flags, the period and the activator reference.
 */
public class Bindings
{
	private static final String FIELD_TARGET = "target";
	private static final String FIELD_EXPRESSION = "expression";
	private static final String FIELD_ON_STARTUP = "onStartup";
	private static final String FIELD_ON_EVENT = "onEvent";
	private static final String FIELD_PERIOD = "period";
	private static final String FIELD_ACTIVATOR = "activator";
	
	/**
	 * One binding per record. Clone it before changing it.
	 */
	public static final TableFormat FORMAT = new TableFormat(true);
	
	static
	{
		FORMAT.addField(FieldFormat.create(FIELD_TARGET, FieldFormat.STRING_FIELD, Cres.get().getString("target")));
		FORMAT.addField(FieldFormat.create(FIELD_EXPRESSION, FieldFormat.STRING_FIELD, Cres.get().getString("expression")).setEditor("expression"));
		FORMAT.addField(FieldFormat.create(FIELD_ON_STARTUP, FieldFormat.BOOLEAN_FIELD, Cres.get().getString("bndOnStartup")));
		FORMAT.addField(FieldFormat.create(FIELD_ON_EVENT, FieldFormat.BOOLEAN_FIELD, Cres.get().getString("bndOnEvent")));
		FORMAT.addField(FieldFormat.create(FIELD_PERIOD, FieldFormat.LONG_FIELD, Cres.get().getString("period")));
		// Only the activator may be null. bindingsFromDataTable treats null or blank as no
		// activator.
		FORMAT.addField(FieldFormat.create(FIELD_ACTIVATOR, FieldFormat.STRING_FIELD, Cres.get().getString("bndActivator")).setNullable(true));
	}
	
	/**
	 * Table of the given format (FORMAT or a clone of it) holding one record per binding.
	 */
	public static DataTable bindingsToDataTable(Collection<ExtendedBinding> bindings, TableFormat format)
	{
		// The table uses the format it is given, so a caller passing a clone of FORMAT with extra
		// settings gets those in the result.
		DataTable table = new DataTable(format);
		
		for (ExtendedBinding eb : bindings)
		{
			EvaluationOptions options = eb.getEvaluationOptions();
			
			DataRecord rec = table.addRecord();
			rec.setValue(FIELD_TARGET, eb.getBinding().getReference().getImage());
			rec.setValue(FIELD_EXPRESSION, eb.getBinding().getExpression().toString());
			rec.setValue(FIELD_ON_STARTUP, options.isStartup());
			rec.setValue(FIELD_ON_EVENT, options.isEvent());
			rec.setValue(FIELD_PERIOD, options.getPeriod());
			// No activator is stored as null, which the nullable field accepts.
			rec.setValue(FIELD_ACTIVATOR, options.getActivator() != null ? options.getActivator().getImage() : null);
		}
		
		return table;
	}
	
	/**
	 * Bindings of the records of a table made by bindingsToDataTable. A malformed target, activator
	 * or expression throws SyntaxErrorException.
	 */
	public static List<ExtendedBinding> bindingsFromDataTable(DataTable table) throws SyntaxErrorException
	{
		// The result keeps the table's record order.
		List<ExtendedBinding> res = new LinkedList<ExtendedBinding>();
		
		for (DataRecord rec : table)
		{
			Reference target = reference(rec.getString(FIELD_TARGET));
			
			Expression expression = new Expression(rec.getString(FIELD_EXPRESSION));
			// Checks the syntax now, so a malformed expression stops the whole conversion with
			// SyntaxErrorException and no partial list is returned.
			ExpressionUtils.validateSyntax(expression, true);
			
			// Rebuilds the options from the two flags and the period. The activator, if any, is
			// set separately below.
			EvaluationOptions options = new EvaluationOptions(rec.getBoolean(FIELD_ON_STARTUP), rec.getBoolean(FIELD_ON_EVENT), rec.getLong(FIELD_PERIOD));
			
			String activator = rec.getString(FIELD_ACTIVATOR);
			// A blank activator is skipped rather than rejected, unlike the target, which must not
			// be blank. For example "  " means no activator here but throws in reference().
			if (activator != null && activator.trim().length() > 0)
			{
				options.setActivator(reference(activator));
			}
			
			res.add(new ExtendedBinding(new Binding(target, expression), options));
		}
		
		return res;
	}
	
	/**
	 * Turns a reference image into a Reference and gives callers one checked exception type: an
	 * empty or blank image, and the IllegalArgumentException of a malformed one, both become
	 * SyntaxErrorException. For example "  " gives the message "Binding reference is empty".
	 */
	private static Reference reference(String image) throws SyntaxErrorException
	{
		if (image == null || image.trim().length() == 0)
		{
			throw new SyntaxErrorException("Binding reference is empty");
		}
		
		try
		{
			return new Reference(image);
		}
		catch (IllegalArgumentException ex)
		{
			throw new SyntaxErrorException(ex.getMessage(), ex);
		}
	}
}
