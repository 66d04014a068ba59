/*
 * Supplies what every NetFlow top function shares: the input format, the hidden filter fields of
 * the output rows, SQL fragments for the select list and the endpoint condition, and the query
 * path. executeMultiQuery gets per-day row lists from FlowStorage through
 * executeMultiQueryWithoutPostProcessor and hands them to postProcessor, which subclasses override
 * to merge keys across days. For each row, subclasses set filter values in the parameters and call
 * addValuesToRecord to copy them into that output row.
 */
package com.renretec.linkserver.plugin.context.netflow.functions;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;
import com.renretec.linkserver.plugin.context.netflow.collector.FlowStorage;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the NetFlow "top" functions of the netflow context. They share one input (how many rows, the time range,
 * the direction of the traffic counted and the filters: sensor, interface, endpoint, port, autonomous system,
 * country, addresses, protocol, type of service) and run their SQL over the flow tables of each day of the range,
 * then merge the results of the days (postProcessor).
 * <p>
 * Each output row carries the filters it stands for in hidden fields (fillFormat, addValuesToRecord), so that
 * opening a row (its reference field) can show the traffic of that row alone.
 */
public abstract class NetFlowFunctionDefinition extends FunctionDefinition
{
  /**
   * Field names shared by the input format and the hidden output fields, which is what lets
   * addValuesToRecord copy values by name.
   */
  public static final String FIF_MAX_RESULTS = "maxResults";
  public static final String FIF_START_TIME = "startTime";
  public static final String FIF_END_TIME = "endTime";
  public static final String FIF_DIRECTION = "direction";
  public static final String FIF_SENSOR = "sensor";
  public static final String FIF_INTERFACE = "interface";
  public static final String FIF_ENDPOINT = "endpoint";
  public static final String FIF_PORT = "port";
  public static final String FIF_AS = "as";
  public static final String FIF_COUNTRY = "country";
  public static final String FIF_SRC_ADDR = "srcAddr";
  public static final String FIF_DST_ADDR = "dstAddr";
  public static final String FIF_PROTOCOL = "protocol";
  public static final String FIF_TOS = "tos";
  
  /**
   * Values of the direction field; they choose which byte and packet columns makeSelect sums.
   */
  public static final int DIRECTION_IN = 0;
  public static final int DIRECTION_OUT = 1;
  public static final int DIRECTION_BOTH = 2;
  
  public static final int DEFAULT_MAX_RESULTS = 10;
  
  public static final String GROUP = "netflow";
  
  /**
   * The filter fields, copied from the parameters into each output row.
   */
  private static final String[] FILTER_FIELDS = { FIF_START_TIME, FIF_END_TIME, FIF_DIRECTION, FIF_SENSOR, FIF_INTERFACE, FIF_ENDPOINT, FIF_PORT,
      FIF_AS, FIF_COUNTRY, FIF_SRC_ADDR, FIF_DST_ADDR, FIF_PROTOCOL, FIF_TOS };
  
  public static Map<Object, String> getDirections()
  {
    // LinkedHashMap keeps the in, out, both order for the selection list.
    Map<Object, String> map = new LinkedHashMap<Object, String>();
    map.put(DIRECTION_IN, Lres.get().getString("directionIn"));
    map.put(DIRECTION_OUT, Lres.get().getString("directionOut"));
    map.put(DIRECTION_BOTH, Lres.get().getString("directionBoth"));
    return map;
  }
  
  public static TableFormat getFunctionInputDataFormat()
  {
    TableFormat format = new TableFormat(1, 1);
    // maxResults is the only input field not shared with the output rows, and it defaults to 10.
    format.addField(FieldFormat.create(FIF_MAX_RESULTS, 'I', Lres.get().getString("maxResults"), DEFAULT_MAX_RESULTS));
    addFilterFields(format, false);
    return format;
  }
  
  /**
   * Adds the hidden filter fields to an output format.
   */
  public static void fillFormat(TableFormat format)
  {
    addFilterFields(format, true);
  }
  
  private static void addFilterFields(TableFormat format, boolean hidden)
  {
    List<FieldFormat> fields = new ArrayList<FieldFormat>();
    fields.add(FieldFormat.create(FIF_START_TIME, 'D', Lres.get().getString("startTime"), null, true));
    fields.add(FieldFormat.create(FIF_END_TIME, 'D', Lres.get().getString("endTime"), null, true));
    // Direction is the one filter with a default value, DIRECTION_IN, and a fixed list of choices.
    fields.add(FieldFormat.create(FIF_DIRECTION, 'I', Lres.get().getString("direction"), DIRECTION_IN).setSelectionValues(getDirections()));
    fields.add(FieldFormat.create(FIF_SENSOR, 'S', Lres.get().getString("sensor"), null, true));
    fields.add(FieldFormat.create(FIF_INTERFACE, 'I', Lres.get().getString("interface"), null, true));
    fields.add(FieldFormat.create(FIF_ENDPOINT, 'S', Lres.get().getString("endpoint"), null, true));
    fields.add(FieldFormat.create(FIF_PORT, 'I', Lres.get().getString("port"), null, true));
    fields.add(FieldFormat.create(FIF_AS, 'I', Lres.get().getString("autonomousSystem"), null, true));
    fields.add(FieldFormat.create(FIF_COUNTRY, 'I', Lres.get().getString("country"), null, true));
    fields.add(FieldFormat.create(FIF_SRC_ADDR, 'S', Lres.get().getString("sourceAddress"), null, true));
    fields.add(FieldFormat.create(FIF_DST_ADDR, 'S', Lres.get().getString("destinationAddress"), null, true));
    fields.add(FieldFormat.create(FIF_PROTOCOL, 'I', Lres.get().getString("protocol"), null, true));
    fields.add(FieldFormat.create(FIF_TOS, 'I', Lres.get().getString("typeOfService"), null, true));
    
    for (FieldFormat ff : fields)
    {
      // Fields the format already has are skipped, so a field of the same name defined earlier
      // keeps its own definition.
      if (!format.hasField(ff.getName()))
      {
        format.addField(hidden ? ff.setHidden(true) : ff);
      }
    }
  }
  
  /**
   * Options of a reference field: opening a row opens the given dashboard.
   */
  public static String getReferenceExpression(String context)
  {
    // Example: users.admin.dashboards.endpoint gives
    // 'action/users.admin.dashboards.endpoint:open', quoted as a string literal.
    return "'action/" + context + ":open'";
  }
  
  public NetFlowFunctionDefinition(String name, TableFormat inputFormat, TableFormat outputFormat, String description)
  {
    super(name, inputFormat, outputFormat, description, GROUP);
    setPermissions(ServerPermissionChecker.getObserverPermissions());
    setConcurrent(true);
  }
  
  /**
   * Copies the filters of the parameters (as the row has set them) into the output row.
   */
  protected void addValuesToRecord(DataRecord record, DataTable parameters)
  {
    DataRecord params = parameters.rec();
    for (String field : FILTER_FIELDS)
    {
      // Only fields present in both records are copied, so an output format without some filter
      // field skips that field.
      if (record.hasField(field) && params.hasField(field))
      {
        record.setValue(field, params.getValue(field));
      }
    }
  }
  
  /**
   * SELECT of the key, the sum of the bytes (named as given, for sorting) and the sum of the packets counted in
   * the direction: inbound, outbound or both. Null for an unknown direction.
   */
  protected String makeTopSelectQuery(Integer direction, String total, String key)
  {
    return makeSelect(direction, total, key);
  }
  
  /**
   * Like makeTopSelectQuery, for a key that is not grouped by but depends on what is (such as the country of the
   * grouped address): the key is taken through MAX.
   */
  protected String makeSubTopSelectQuery(Integer direction, String total, String key)
  {
    // MAX picks the single value the group has, such as the country of a grouped address, because
    // a column not in GROUP BY must be aggregated.
    return makeSelect(direction, total, "MAX(" + key + ")");
  }
  
  private String makeSelect(Integer direction, String total, String key)
  {
    String inBytes = NetFlowHelper.prefixKey("inbytes");
    String outBytes = NetFlowHelper.prefixKey("outbytes");
    String inPackets = NetFlowHelper.prefixKey("inpackets");
    String outPackets = NetFlowHelper.prefixKey("outpackets");
    
    // A null direction counts inbound traffic, the same as the field's default.
    int dir = direction != null ? direction : DIRECTION_IN;
    switch (dir)
    {
      case DIRECTION_IN:
        return String.format("SELECT %1$s, SUM(%2$s) AS %3$s, SUM(%4$s)", key, inBytes, total, inPackets);
      case DIRECTION_OUT:
        return String.format("SELECT %1$s, SUM(%2$s) AS %3$s, SUM(%4$s)", key, outBytes, total, outPackets);
      case DIRECTION_BOTH:
        // Example: key k and total "total" give SELECT k, SUM(inbytes + outbytes) AS total,
        // SUM(inpackets + outpackets), with the column names prefixed.
        return String.format("SELECT %1$s, SUM(%2$s + %3$s) AS %4$s, SUM(%5$s + %6$s)", key, inBytes, outBytes, total, inPackets, outPackets);
      default:
        // The null passes through executeMultiQuery as null, so the caller gets an empty table
        // instead of an SQL error.
        NetFlowContextPlugin.LOGGER.error("Unknown direction type: " + direction);
        return null;
    }
  }
  
  /**
   * The condition that the endpoint is either address of the flow (empty if no endpoint is given).
   */
  protected String makeWhereForEndpoint(String endpoint) throws ContextException
  {
    // A blank endpoint yields an empty string, which adds no condition.
    if (endpoint == null || endpoint.trim().isEmpty())
    {
      return "";
    }
    // The same literal is compared with both address columns, so a flow matches whether the
    // endpoint sent it or received it.
    String address = NetFlowHelper.literal("srcaddr", endpoint);
    return "(" + NetFlowHelper.prefixKey("srcaddr") + " = " + address + " " + NetFlowHelper.SQL_OR + " " + NetFlowHelper.prefixKey("dstaddr") + " = "
        + address + ")";
  }
  
  /**
   * Runs the query on each day's flows of the time range and merges the days (postProcessor). Null if the query is
   * null or no flow storage runs.
   */
  protected List executeMultiQuery(String select, Date startTime, Date stopTime, Integer maxCount, String where, String suffix) throws ContextException
  {
    List<List> res = executeMultiQueryWithoutPostProcessor(select, startTime, stopTime, maxCount, where, suffix);
    // A null from the query step, caused by no storage or a null select, is passed on without
    // merging.
    return res != null ? postProcessor(res, maxCount) : null;
  }
  
  /**
   * Runs the query on each day's flows of the time range: one list of rows (Object[]) a day, in a list that may be
   * added to. The row limit is not applied here but after merging, so that no key loses the traffic of a day.
   */
  protected List<List> executeMultiQueryWithoutPostProcessor(String select, Date startTime, Date stopTime, Integer maxCount, String where, String suffix)
      throws ContextException
  {
    FlowStorage storage = NetFlowContextPlugin.getStorage();
    // A null select comes from an unknown direction in makeSelect.
    if (select == null || storage == null)
    {
      return null;
    }
    
    try
    {
      // storage.query already returns one list per day table, in date order, with empty days
      // included.
      return new ArrayList<List>(storage.query(select, startTime, stopTime, where, suffix));
    }
    catch (SQLException ex)
    {
      // SQL errors become a ContextException that names the function and keeps the SQLException as
      // its cause.
      throw new ContextException(MessageFormat.format(Lres.get().getString("errQuery"), getName(), ex.getMessage()), ex);
    }
  }
  
  /**
   * Puts the rows of all days in one list, cut to maxCount rows (null: all). Functions whose keys can come back
   * from several days or queries override it to merge them.
   */
  protected List postProcessor(List<List> multiRes, Integer maxCount)
  {
    List<Object> res = new ArrayList<Object>();
    // Days are joined in date order and not sorted, so with a limit the earliest days' rows are
    // kept. For example, three days of five rows with maxCount 10 keep the first two days.
    for (List rows : multiRes)
    {
      res.addAll(rows);
    }
    if (maxCount != null && res.size() > maxCount)
    {
      // Copied so the result no longer depends on res through a subList view.
      return new ArrayList<Object>(res.subList(0, maxCount));
    }
    return res;
  }
}
