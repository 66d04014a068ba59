/*
 * Turns stored variable history and stored events into date-to-number maps for charts, turns a
 * time series back into a table, and expands a variable series into one series per record.
 * fetchRawVariableHistory loads history, caches it under a soft reference in a map the caller
 * owns, and hands it to processRawVariableHistory. fetchEventHistory reads its own cache first and
 * queries the event DAO only when that fails. Both evaluate a date expression and a value
 * expression per entry through ChartHelper with the evaluator they are given. propagateSeries sets
 * the evaluator's default table and row, and resolveSeriesName evaluates names against whatever
 * table and row were last set there.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.ChangeProcessor;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.chart.ChartDataItem;
import com.renretec.aggregate.common.widget.chart.EntitySeries;
import com.renretec.aggregate.common.widget.chart.util.ChartHelper;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.dao.DaoException;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.time.TimeSeries;

public class ServerChartHelper {

  /**
   * Always queries history from fromDate onward and never reads the cache. It only stores the raw
   * map, replacing any earlier entry for the same entity, so later calls can reprocess the rows
   * without another query.
   */
  public static Map<Date, Number> fetchRawVariableHistory(CallerController<ServerCallerData> caller, Map<EntityReference, SoftReference<Map<Date, DataTable>>> variableHistoryCache, EntityReference entityRef,
                                                          Expression expression, Expression dateExpression, Evaluator evaluator, Date fromDate, int changeType) throws DaoException, ContextException, SyntaxErrorException, EvaluationException {
    Map<Date, DataTable> rawHistory = ServerContextUtils.getVariableHistory(caller, entityRef.getContext(), entityRef.getEntity(), fromDate, null, null, true);
    variableHistoryCache.put(entityRef, new SoftReference<Map<Date, DataTable>>(rawHistory));

    return (processRawVariableHistory(rawHistory, expression, dateExpression, evaluator, changeType));
  }

  /**
   * Each entry's date comes from dateExpression and its value from expression, both evaluated
   * against that entry's table. The result keeps the input order. Entries with a null value, or a
   * null result from the change processor, are left out. If two entries evaluate to the same date,
   * the later value overwrites the earlier one but keeps the first position. Empty input returns
   * an empty map.
   */
  public static Map<Date, Number> processRawVariableHistory(Map<Date, DataTable> rawHistory, Expression expression, Expression dateExpression, Evaluator evaluator, int changeType) throws SyntaxErrorException,
      EvaluationException {
    Map<Date, Number> history = new LinkedHashMap<Date, Number>();

    ChangeProcessor changeProcessor = new ChangeProcessor(changeType);
    Exception error = null;
    boolean foundCorrectItem = false;

    for (Map.Entry<Date, DataTable> entry : rawHistory.entrySet()) {
      try {
        Date date = ChartHelper.getTimeSeriesDate(evaluator, dateExpression, entry.getKey(), entry.getValue());

        Number value = ChartHelper.getTimeSeriesValue(evaluator, expression, date, entry.getValue());

        // One processor is built per call and fed entries in map order. It receives the stored
        // timestamp of the entry, not the evaluated date.
        Number updateValue = (value != null ? changeProcessor.process(entry.getKey().getTime(), value.doubleValue()) : null);

        // This flag is set before the null check, so an entry with no value still counts as
        // handled. For example, with three entries where the first fails, the second yields null
        // and the third fails, the method returns an empty map and throws nothing.
        foundCorrectItem = true;

        if (updateValue == null) {
          continue;
        }

        history.put(date, updateValue);
      } catch (Exception ex) {
        error = ex;
        Log.WIDGETS.debug("Error processing chart series item", ex);
      }
    }

    // Per-entry failures are only logged unless no entry got this far. In that case the exception
    // from the last failing entry is rethrown, wrapped.
    if (!foundCorrectItem && error != null) {
      throw new EvaluationException(error.getMessage(), error);
    }
    return history;
  }

  /**
   * The cache is used only when the entity has an entry and its soft reference has not been
   * cleared. Otherwise events from fromDate onward are queried and cached. No change processing is
   * applied here. An evaluation failure on any event propagates at once, unlike the variable path.
   * Null values are skipped, and repeated dates keep the last value.
   */
  public static Map<Date, Number> fetchEventHistory(CallerController<ServerCallerData> caller, Map<EntityReference, SoftReference<List<Event>>> eventHistoryCache, String context, String entity, Expression expression,
                                                    Expression dateExpression, Date fromDate, Evaluator evaluator) throws DaoException, SyntaxErrorException, EvaluationException {
    EntityReference entityRef = new EntityReference(context, entity);

    List<Event> history = eventHistoryCache.containsKey(entityRef) ? eventHistoryCache.get(entityRef).get() : null;

    if (history == null) {
      history = Server.getDaoFactory().getEventDao().getEvents(caller, new EntityList(context, entity), null, fromDate, null, null, null, true);

      eventHistoryCache.put(entityRef, new SoftReference<List<Event>>(history));
    }

    Map<Date, Number> source = new LinkedHashMap<Date, Number>();

    for (Event ev : history) {
      Date date = ChartHelper.getTimeSeriesDate(evaluator, dateExpression, ev.getCreationtime(), ev.getData());
      Number value = ChartHelper.getTimeSeriesValue(evaluator, expression, date, ev.getData());

      if (value == null) {
        continue;
      }

      source.put(date, value);
    }
    return source;
  }

  /**
   * Every item must be a ChartDataItem, or the cast fails. The values added to each record follow
   * the field order of FOFFT_CHART_DATA_DATA_ELEMENT: the middle of the item's period, the count,
   * then a long and a float. A value that Util.isFloatingPoint accepts goes in the float column
   * with the long column set to null, and any other value goes the other way round.
   */
  public static DataTable buildSeriesData(TimeSeries timeSeries) {
    DataTable data = new DataTable(ChartHelper.FOFFT_CHART_DATA_DATA_ELEMENT);

    for (int j = 0; j < timeSeries.getItemCount(); j++) {
      ChartDataItem item = (ChartDataItem) timeSeries.getDataItem(j);

      DataRecord rr = data.addRecord();
      rr.addDate(new Date(item.getPeriod().getMiddleMillisecond()));
      rr.addInt(item.getCount());

      boolean floatingPoint = Util.isFloatingPoint(item.getValue());
      rr.addLong(floatingPoint ? null : item.getValue().longValue());
      rr.addFloat(floatingPoint ? item.getValue().floatValue() : null);
    }
    return data;
  }

  /**
   * Returns each series mapped to the record index it was built from, with null meaning the series
   * is not tied to a row. The variable table is set as the evaluator's default table and stays set
   * after return. A non-propagated series is returned even if its name evaluates to null. A
   * propagated series gets one clone per record, evaluated with the default row set to that
   * record. Clones whose name evaluates to null are dropped, and zero records give an empty map.
   */
  public static Map<EntitySeries, Integer> propagateSeries(int entityType, EntitySeries es, ContextManager contextManager, ServerContext context, Evaluator evaluator, CallerController caller)
      throws SyntaxErrorException, ContextException {
    // Only variable entities (type 1) are propagated
    if (entityType != 1) {
      return Collections.<EntitySeries, Integer>singletonMap(es, null);
    }

    DataTable value = context.getVariable(es.getEntity(), caller);

    evaluator.getDefaultResolver().setDefaultTable(value);

    if (!es.isPropagate()) {
      resolveSeriesName(es, evaluator);
      return Collections.<EntitySeries, Integer>singletonMap(es, null);
    }

    Map<EntitySeries, Integer> res = new LinkedHashMap<EntitySeries, Integer>();

    for (int i = 0; i < value.getRecordCount(); i++) {
      EntitySeries clone = es.clone();

      evaluator.getDefaultResolver().setDefaultRow(i);
      if (resolveSeriesName(clone, evaluator)) {
        res.put(clone, i);
      }
    }
    return res;
  }

  /**
   * A name that does not parse as an expression is kept as literal text. If a default row is set,
   * the row is appended, so "Temp" with row 2 becomes "Temp (2)". A parsed name is replaced by its
   * evaluated text. A null result returns false, telling the caller to drop the series. An
   * evaluation error is logged, leaves the name unchanged and still returns true.
   */
  private static boolean resolveSeriesName(EntitySeries series, Evaluator evaluator) {
    Expression expression = new Expression(series.getName());

    try {
      ExpressionUtils.parse(expression, false);
    } catch (SyntaxErrorException ex) {
      if (evaluator.getDefaultResolver().getDefaultRow() != null) {
        series.setName(series.getName() + " (" + evaluator.getDefaultResolver().getDefaultRow() + ")");
      }
      return true;
    }
    try {
      Object newName = evaluator.evaluate(expression);

      if (newName == null) {
        return false;
      }
      series.setName(newName.toString());
      return true;
    } catch (Exception ex) {

      Log.WIDGETS.warn("Error resolving chart series name expression", ex);
      return true;
    }
  }

  /**
   * Returns the single reference whose schema is "statistics", or null if there is none. Repeats
   * of an equal reference are accepted. Two different statistics references throw
   * IllegalStateException.
   */
  public static Reference findStatisticsReference(Expression expression) throws SyntaxErrorException {
    Reference res = null;

    List<Reference> references = ExpressionUtils.findReferences(expression);

    for (Reference cur : references) {
      // The support of many statistics references is not implemented.

      if ("statistics".equals(cur.getSchema())) {
        if (res == null) {
          res = cur;
        } else if (!res.equals(cur)) {
          throw new IllegalStateException("More than one reference to statistics found in the expression: " + expression.toString());
        }
      }
    }
    return res;
  }

  /**
   * Immutable holder for one history result. It keeps the history map it was given rather than a
   * copy.
   */
  protected static class ChartVariableHistoryResult {

    private final String expression;
    private final boolean useKey;
    private final String key;
    private final Map<Date, Number> history;

    public ChartVariableHistoryResult(String expression, boolean useKey, String key, Map<Date, Number> history) {
      this.expression = expression;
      this.useKey = useKey;
      this.key = key;
      this.history = history;
    }

    public String getExpression() {
      return expression;
    }

    public boolean isUseKey() {
      return useKey;
    }

    public String getKey() {
      return key;
    }

    public Map<Date, Number> getHistory() {
      return history;
    }
  }
}
