/*
 * Plain holder for one chart series definition. The constructor sets every field except the date
 * expression, which stays null until setDateExpression is called. After construction, only the
 * name and the date expression can change. The codes for aggregation and type are stored as given
 * and are not checked here. clone gives a field-by-field copy that callers can rename or re-date
 * on their own.
 */
package com.renretec.aggregate.common.widget.chart;

/**
 * One series of a chart, drawn from the history of an entity (a variable or an event) of a context:
 * the expression gives the value of each point, the optional date expression its time (the time of
 * the change or event otherwise). Points falling into one period of the chart are merged by the
 * aggregation (0 average, 1 minimum, 2 maximum, 3 total, 4 first, 5 last); the type tells how a
 * variable's values change (0 gauge, 1 counter, 2 derive, 3 absolute, see ChangeProcessor). A
 * propagated variable series stands for one series per record of the variable, the name being an
 * expression evaluated on each record.
 */
public class EntitySeries implements Cloneable
{
	private String name;
	
	private String context;
	
	private String entity;
	
	private String expression;
	
	/**
	 * Null unless setDateExpression was called; the constructor never sets it.
	 */
	private String dateExpression;
	
	/**
	 * Code from the class comment's list; it is stored without a range check, so any int passes
	 * through to the code that reads it.
	 */
	private int aggregation;
	
	private boolean propagate;
	
	private int type;
	
	public EntitySeries(String name, String context, String entity, String expression, int aggregation, boolean propagate, int type)
	{
		this.name = name;
		this.context = context;
		this.entity = entity;
		this.expression = expression;
		this.aggregation = aggregation;
		this.propagate = propagate;
		this.type = type;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getContext()
	{
		return context;
	}
	
	public String getEntity()
	{
		return entity;
	}
	
	public String getExpression()
	{
		return expression;
	}
	
	public String getDateExpression()
	{
		return dateExpression;
	}
	
	public void setDateExpression(String dateExpression)
	{
		this.dateExpression = dateExpression;
	}
	
	public int getAggregation()
	{
		return aggregation;
	}
	
	public boolean isPropagate()
	{
		return propagate;
	}
	
	public int getType()
	{
		return type;
	}
	
	/**
	 * A copy that can be renamed without touching this series.
	 */
	@Override
	public EntitySeries clone()
	{
		try
		{
			// Object.clone copies the fields shallowly, but every field is a String, an int or a
			// boolean, so the copy shares no mutable state with this series.
			return (EntitySeries) super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			// Cannot occur while the class implements Cloneable; wrapping the checked exception
			// lets callers use clone without a throws clause.
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}
}
