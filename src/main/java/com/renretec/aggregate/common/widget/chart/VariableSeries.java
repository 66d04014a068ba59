/*
 * Specializes EntitySeries for variables. The variable is stored as the entity, and getVariable
 * reads it back under that name. A covariant clone lets callers keep the subclass type without
 * casting.
 */
package com.renretec.aggregate.common.widget.chart;

/**
 * Series of a chart plotting the history and the updates of a context variable: the series name,
 * the context, the variable, the expression giving the value from the variable's table, the
 * aggregation, whether the series spreads to contexts below, and its type.
 */
public class VariableSeries extends EntitySeries
{
  public VariableSeries(String name, String context, String variable, String expression, int aggregation, boolean propagate, int type)
  {
    super(name, context, variable, expression, aggregation, propagate, type);
  }
  
  /**
   * The variable (the entity of the series).
   */
  public String getVariable()
  {
    return getEntity();
  }
  
  @Override
  public VariableSeries clone()
  {
    // The cast holds because Object.clone keeps the runtime class of the copied object.
    return (VariableSeries) super.clone();
  }
}
