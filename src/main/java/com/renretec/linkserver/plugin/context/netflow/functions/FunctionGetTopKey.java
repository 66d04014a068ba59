/*
 * Builds four ranking functions from one class. Each groups the flows by its key columns and sums
 * bytes and packets in the requested direction for each day table. postProcessor merges the days
 * and ranks by bytes. Each result row gets a display label for its key and carries the key as
 * filter values, so opening the row shows that row's own traffic.
 */
package com.renretec.linkserver.plugin.context.netflow.functions;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;
import com.renretec.linkserver.plugin.context.netflow.dns.DnsHostResolver;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The top functions over one flow property read by the NetFlow widgets: interfaces (of each sensor), protocols,
 * sensors and types of service, ranked by bytes. Their first output field names the key, as the widgets' charts
 * expect.
 */
public class FunctionGetTopKey extends NetFlowFunctionDefinition
{
  /**
   * IP protocol numbers mapped to names; numbers not listed are shown as digits.
   */
  private static final Map<Integer, String> PROTOCOLS = new LinkedHashMap<Integer, String>();
  
  static
  {
    PROTOCOLS.put(1, "ICMP");
    PROTOCOLS.put(2, "IGMP");
    PROTOCOLS.put(6, "TCP");
    PROTOCOLS.put(17, "UDP");
    PROTOCOLS.put(41, "IPv6");
    PROTOCOLS.put(47, "GRE");
    PROTOCOLS.put(50, "ESP");
    PROTOCOLS.put(51, "AH");
    PROTOCOLS.put(58, "ICMPv6");
    PROTOCOLS.put(89, "OSPF");
    PROTOCOLS.put(132, "SCTP");
  }
  
  public static FunctionGetTopKey interfaces()
  {
    // The keys are sensor then ifindex, so in the label keys[0] is the sensor address and keys[1]
    // the interface number.
    return new FunctionGetTopKey("getTopInterfaces", "interfaceDescr", Lres.get().getString("interface"), new String[] { "sensor", "ifindex" },
        new String[] { FIF_SENSOR, FIF_INTERFACE },
        keys -> MessageFormat.format(Lres.get().getString("interfaceOfSensor"), String.valueOf(keys[1]), DnsHostResolver.get().getHostNameWithWidgets((String) keys[0])));
  }
  
  public static FunctionGetTopKey protocols()
  {
    // keys[0] comes from an INTEGER column, which JDBC returns as Integer, so it matches the
    // Integer map keys.
    return new FunctionGetTopKey("getTopProtocols", "protocolName", Lres.get().getString("protocol"), new String[] { "protocol" }, new String[] { FIF_PROTOCOL },
        keys -> PROTOCOLS.containsKey(keys[0]) ? PROTOCOLS.get(keys[0]) : String.valueOf(keys[0]));
  }
  
  public static FunctionGetTopKey sensors()
  {
    return new FunctionGetTopKey("getTopSensors", "sensorDescr", Lres.get().getString("sensor"), new String[] { "sensor" }, new String[] { FIF_SENSOR },
        keys -> DnsHostResolver.get().getHostNameWithWidgets((String) keys[0]));
  }
  
  public static FunctionGetTopKey typesOfService()
  {
    // The label shows the raw byte and its top six bits; for example, tos 184 gives 184 >> 2 = 46.
    return new FunctionGetTopKey("getTopTos", "tosName", Lres.get().getString("typeOfService"), new String[] { "tos" }, new String[] { FIF_TOS },
        keys -> MessageFormat.format(Lres.get().getString("tosValue"), String.valueOf(keys[0]), String.valueOf(((Integer) keys[0]) >> 2)));
  }
  
  private static TableFormat makeOutputDataFormat(String field, String description)
  {
    TableFormat format = new TableFormat();
    // Field order matters: execute fills the label, bytes and packets by position, ahead of the
    // hidden filter fields that fillFormat appends.
    format.addField(FieldFormat.create(field, 'S', description).setEditor("reference").setReadonly(true));
    format.addField(FieldFormat.create("bytes", 'L', Lres.get().getString("traffic")).setEditor("bytes").setReadonly(true));
    format.addField(FieldFormat.create("packets", 'L', Lres.get().getString("packets")).setReadonly(true));
    fillFormat(format);
    format.addBinding(new Binding(field + "#options", getReferenceExpression("users.admin.dashboards.endpoint")));
    return format;
  }
  
  /**
   * Names of the table columns grouped by, in the same order as the filterFields the constructor
   * receives.
   */
  private final String[] columns;
  
  private FunctionGetTopKey(String name, String field, String description, String[] columns, final String[] filterFields, final Function<Object[], String> label)
  {
    super(name, getFunctionInputDataFormat(), makeOutputDataFormat(field, description), name);
    this.columns = columns;
    
    setImplementation(new FunctionImplementation()
    {
      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
      {
        NetFlowContextPlugin.LOGGER.debug("Start Function " + getName());
        
        Integer maxCount = parameters.rec().getInt(FIF_MAX_RESULTS);
        Date startTime = parameters.rec().getDate(FIF_START_TIME);
        Date stopTime = parameters.rec().getDate(FIF_END_TIME);
        Integer direction = parameters.rec().getInt(FIF_DIRECTION);
        
        String total = "total";
        StringBuilder keys = new StringBuilder();
        for (String column : FunctionGetTopKey.this.columns)
        {
          // Joins the prefixed key columns with commas, for use in both SELECT and GROUP BY;
          // interfaces gives two columns.
          keys.append(keys.length() > 0 ? ", " : "").append(NetFlowHelper.prefixKey(column));
        }
        
        // Null for an unknown direction. executeMultiQuery then returns null and the function
        // returns an empty table.
        String select = makeTopSelectQuery(direction, total, keys.toString());
        String where = NetFlowHelper.makeQueryWhere(null, parameters);
        // The per-day ORDER BY does not decide the result, because postProcessor ranks again after
        // summing the days.
        String suffix = "GROUP BY " + keys + " ORDER BY " + total + " DESC";
        
        List rows = executeMultiQuery(select, startTime, stopTime, maxCount, where, suffix);
        
        DataTable result = new DataTable(getOutputFormat());
        if (rows == null)
        {
          return result;
        }
        
        int n = FunctionGetTopKey.this.columns.length;
        for (Object o : rows)
        {
          Object[] row = (Object[]) o;
          // Each row holds the key columns 0..n-1, then bytes at n and packets at n+1. The key is
          // written into the parameters so addValuesToRecord copies it as this row's filter. Every
          // key field is overwritten for each row, so no value carries over from the row before.
          for (int i = 0; i < n; i++)
          {
            parameters.rec().setValue(filterFields[i], row[i]);
          }
          addValuesToRecord(result.addRecord(new Object[] { label.apply(row), row[n], row[n + 1] }), parameters);
        }
        return result;
      }
    });
  }
  
  /**
   * Sums the rows of the same key from all days, then ranks them by bytes and keeps maxCount.
   */
  @Override
  protected List postProcessor(List<List> multiRes, Integer maxCount)
  {
    int n = columns.length;
    Map<List<Object>, Object[]> merged = new LinkedHashMap<List<Object>, Object[]>();
    // The base call with a null limit only joins the days without cutting, so no key loses a day's
    // traffic before summing.
    for (Object o : super.postProcessor(multiRes, null))
    {
      Object[] row = (Object[]) o;
      // List equality compares element by element, so rows with the same key values from different
      // days land in one entry.
      List<Object> key = Arrays.asList(row).subList(0, n);
      Object[] old = merged.get(key);
      if (old == null)
      {
        // Cloned so that adding later days never changes a row inside the day lists.
        merged.put(key, row.clone());
      }
      else
      {
        // Example: protocol rows {6, 1000, 10} and {6, 500, 4} from two days become {6, 1500, 14}.
        old[n] = sum(old[n], row[n]);
        old[n + 1] = sum(old[n + 1], row[n + 1]);
      }
    }
    
    List<Object[]> res = new ArrayList<Object[]>(merged.values());
    // Sorted by bytes, largest first. The copy at the end detaches the result from the subList
    // view.
    res.sort((a, b) -> Long.compare(toLong(b[n]), toLong(a[n])));
    if (maxCount != null && res.size() > maxCount)
    {
      res = res.subList(0, maxCount);
    }
    return new ArrayList<Object>(res);
  }
  
  private static Long sum(Object a, Object b)
  {
    return toLong(a) + toLong(b);
  }
  
  private static long toLong(Object o)
  {
    // Non-numbers, including null sums, count as 0.
    return o instanceof Number ? ((Number) o).longValue() : 0;
  }
}
