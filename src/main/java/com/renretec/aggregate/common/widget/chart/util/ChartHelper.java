/*
 * Static helpers shared by chart rendering and the history request: the request and point formats,
 * expression evaluation, and merging into time-series periods. A caller first builds an Evaluator
 * with createTimeSeriesEvaluator. For each data table it then calls getTimeSeriesDate and
 * getTimeSeriesValue; both set the evaluator's default table to that data. It maps the date to a
 * period with getRegularTimePeriod and merges the value with addValueToTimeSeries. A ChartDataItem
 * keeps a count per period, so averages can be updated one value at a time.
 */
package com.renretec.aggregate.common.widget.chart.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.chart.ChartDataItem;

import java.util.Date;

import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;

/**
 * Shared by the chart renderers and the server's "chartData" function: the formats of the history
 * request and of the points it returns, the evaluation of a series' value and date expressions
 * against a variable value or event data, and the merging of values into the periods of a time
 * series (periods by TimeHelper unit code: 0 millisecond, 1 second, 2 minute, 3 hour, 4 day, 5 week,
 * 6 month, 7 quarter, 8 year; aggregation codes: 0 average, 1 minimum, 2 maximum, 3 total, 4 first,
 * 5 last).
 */
public class ChartHelper
{
	/**
	 * Name of the environment value holding the time of the point being evaluated ("{env/date}").
	 */
	private static final String ENV_DATE = "date";
	
	/**
	 * These codes are the values of the aggregation field in the request and series tables, and
	 * they select the branch in aggregate.
	 */
	private static final int AGGREGATION_AVERAGE = 0;
	private static final int AGGREGATION_MINIMUM = 1;
	private static final int AGGREGATION_MAXIMUM = 2;
	private static final int AGGREGATION_TOTAL = 3;
	private static final int AGGREGATION_FIRST = 4;
	private static final int AGGREGATION_LAST = 5;
	
	/**
	 * Input of the "chartData" function: one record per series. The type is the entity type (1
	 * variable, 4 event), grouping the TimeHelper unit of the chart's periods, changeType the
	 * ChangeProcessor type of a variable series. A null fromDate asks for the whole history.
	 */
	public static final TableFormat FIFT_CHART_DATA = new TableFormat();
	
	/**
	 * One point of a series: the middle of its period, the number of values merged into it, and
	 * its value in exactly one of "long" and "float".
	 */
	public static final TableFormat FOFFT_CHART_DATA_DATA_ELEMENT = new TableFormat();
	
	static
	{
		FIFT_CHART_DATA.addField("<series><S><D=" + Cres.get().getString("chartSeries") + ">");
		FIFT_CHART_DATA.addField("<context><S><D=" + Cres.get().getString("context") + ">");
		FIFT_CHART_DATA.addField("<entity><S><D=" + Cres.get().getString("chartEntity") + ">");
		FIFT_CHART_DATA.addField("<type><I><D=" + Cres.get().getString("type") + ">");
		FIFT_CHART_DATA.addField("<expression><S><D=" + Cres.get().getString("expression") + "><E=expression>");
		FIFT_CHART_DATA.addField("<dateExpression><S><F=N><D=" + Cres.get().getString("chartDateExpression") + "><E=expression>");
		FIFT_CHART_DATA.addField("<propagate><B><D=" + Cres.get().getString("chartPropagate") + ">");
		FIFT_CHART_DATA.addField("<fromDate><D><F=N><D=" + Cres.get().getString("chartFromDate") + ">");
		FIFT_CHART_DATA.addField("<grouping><I><A=0><D=" + Cres.get().getString("chartGrouping") + ">");
		FIFT_CHART_DATA.addField("<aggregation><I><A=0><D=" + Cres.get().getString("chartAggregation") + ">");
		FIFT_CHART_DATA.addField("<changeType><I><A=0><D=" + Cres.get().getString("chartChangeType") + ">");
		FIFT_CHART_DATA.addField("<includeHistory><B><A=1><D=" + Cres.get().getString("chartIncludeHistory") + ">");
		
		FOFFT_CHART_DATA_DATA_ELEMENT.addField("<date><D><D=" + Cres.get().getString("time") + ">");
		FOFFT_CHART_DATA_DATA_ELEMENT.addField("<count><I><D=" + Cres.get().getString("count") + ">");
		FOFFT_CHART_DATA_DATA_ELEMENT.addField("<long><L><F=N><D=" + Cres.get().getString("value") + ">");
		FOFFT_CHART_DATA_DATA_ELEMENT.addField("<float><F><F=N><D=" + Cres.get().getString("value") + ">");
	}
	
	/**
	 * An evaluator reading references of the context (through the context manager, with the caller's
	 * permissions when a caller is given), with the row that table references read by default.
	 */
	public static Evaluator createTimeSeriesEvaluator(ContextManager contextManager, Context context, CallerController caller, Integer defaultRow)
	{
		Evaluator evaluator = new Evaluator(contextManager, context, null, caller);
		// Table references that name no row read this row; null is passed on as given.
		evaluator.getDefaultResolver().setDefaultRow(defaultRow);
		return evaluator;
	}
	
	/**
	 * Time of a point: the date expression evaluated on the data (a date, or a number of
	 * milliseconds), or the default date when there is no date expression or it gives null.
	 */
	public static Date getTimeSeriesDate(Evaluator evaluator, Expression dateExpression, Date defaultDate, DataTable data) throws SyntaxErrorException, EvaluationException
	{
		if (dateExpression == null)
		{
			return defaultDate;
		}
		
		// The default table stays set on the evaluator after the call, and getTimeSeriesValue sets
		// it again, so the two calls can follow each other on the same data.
		evaluator.getDefaultResolver().setDefaultTable(data);
		
		Object value = evaluator.evaluate(dateExpression);
		
		if (value == null)
		{
			return defaultDate;
		}
		
		if (value instanceof Date)
		{
			return (Date) value;
		}
		
		if (value instanceof Number)
		{
			// A number is taken as milliseconds since the epoch, so 1500 gives one and a half
			// seconds after it.
			return new Date(((Number) value).longValue());
		}
		
		// Any other type, such as a string, fails here and is not parsed as a date.
		throw new EvaluationException("Date expression '" + dateExpression.getText() + "' gave no date: " + value);
	}
	
	/**
	 * Value of a point: the expression evaluated with the data as default table and the point's
	 * date as "{env/date}". A value that is null or has no number form (such as a text that is not
	 * a number) gives null, that is no point.
	 */
	public static Number getTimeSeriesValue(Evaluator evaluator, Expression expression, Date date, DataTable data) throws SyntaxErrorException, EvaluationException
	{
		evaluator.getDefaultResolver().setDefaultTable(data);
		// Makes the point's time readable in the value expression as {env/date}; the value stays
		// set on the evaluator after the call.
		evaluator.getEnvironmentResolver().set(ENV_DATE, date);
		
		return Util.convertToNumber(evaluator.evaluate(expression), false, true);
	}
	
	/**
	 * The period of the given TimeHelper unit (in the default time zone) that contains the date. An
	 * unknown unit throws IllegalArgumentException.
	 */
	public static RegularTimePeriod getRegularTimePeriod(Date date, int timeUnit)
	{
		// The cases are the codes of the timeUnit selection in WXYItemRendererContext, 0 for
		// millisecond through 8 for year.
		switch (timeUnit)
		{
			case 0:
				return new Millisecond(date);
			case 1:
				return new Second(date);
			case 2:
				return new Minute(date);
			case 3:
				return new Hour(date);
			case 4:
				return new Day(date);
			case 5:
				return new Week(date);
			case 6:
				return new Month(date);
			case 7:
				return new Quarter(date);
			case 8:
				return new Year(date);
			default:
				throw new IllegalArgumentException("Unknown time unit: " + timeUnit);
		}
	}
	
	/**
	 * Adds the value to the series: as a new point when the period has none yet, otherwise merged
	 * with the period's point by the aggregation. With notify set, the series' listeners are told.
	 */
	public static void addValueToTimeSeries(TimeSeries ts, RegularTimePeriod period, Number value, int aggregation, boolean notify)
	{
		// A negative index means the period has no item yet.
		int index = ts.getIndex(period);
		
		if (index < 0)
		{
			// The first value of a period is stored unaggregated, with a count of 1.
			ts.add(new ChartDataItem(period, value, 1), notify);
			return;
		}
		
		TimeSeriesDataItem existing = ts.getDataItem(index);
		
		// An item that is not a ChartDataItem counts as a single value.
		int count = existing instanceof ChartDataItem ? ((ChartDataItem) existing).getCount() : 1;
		
		// When the existing value is null, the new value replaces it, but the count still grows by
		// one.
		Number merged = existing.getValue() != null ? aggregate(existing.getValue(), count, value, aggregation) : value;
		
		// The item is replaced rather than edited: it is deleted without notification and re-added
		// as a ChartDataItem with the new count, so listeners are told at most once.
		ts.delete(index, index, false);
		ts.add(new ChartDataItem(period, merged, count + 1), notify);
	}
	
	private static Number aggregate(Number current, int count, Number value, int aggregation)
	{
		switch (aggregation)
		{
			case AGGREGATION_AVERAGE:
				// Running average weighted by the count: a current 4 over 3 values, merged with 8,
				// gives (4*3 + 8) / 4 = 5. The result is always a Double.
				return (current.doubleValue() * count + value.doubleValue()) / (count + 1);
				
			case AGGREGATION_MINIMUM:
				// On a tie the current value stays, and the winner keeps its own Number class.
				return value.doubleValue() < current.doubleValue() ? value : current;
				
			case AGGREGATION_MAXIMUM:
				return value.doubleValue() > current.doubleValue() ? value : current;
				
			case AGGREGATION_TOTAL:
				// Whole numbers stay whole: 2L + 3 gives 5L, while 2L + 0.5 gives the Double 2.5.
				if (Util.isFloatingPoint(current) || Util.isFloatingPoint(value))
				{
					return current.doubleValue() + value.doubleValue();
				}
				return current.longValue() + value.longValue();
				
			case AGGREGATION_FIRST:
				// First and last follow the order of the calls, not the order of the dates.
				return current;
				
			case AGGREGATION_LAST:
				return value;
				
			default:
				// An unknown code throws only once a period already holds a value; the first value
				// of each period is stored without checking the code.
				throw new IllegalArgumentException("Unknown aggregation: " + aggregation);
		}
	}
}
