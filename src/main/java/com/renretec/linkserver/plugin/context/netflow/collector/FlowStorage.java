/*
 * Stores parsed flows in an embedded SQL database and answers range queries over them. store
 * groups a batch of flows by the day of their time, creates each missing day table, writes two
 * rows per flow in one JDBC batch per day, then prunes expired days. query runs one statement per
 * day table between the bounds and returns the rows of each day for callers to merge. All public
 * methods synchronize on the instance because they share one Connection and the in-memory set of
 * table names.
 */
package com.renretec.linkserver.plugin.context.netflow.collector;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;

/**
 * Keeps the received flows in an embedded database, one table a day (FLOWS_yyyyMMdd), and drops the tables older
 * than the days to keep. A flow gives two rows: one for its input interface counting its bytes and packets as
 * inbound, one for its output interface counting them as outbound. Queries run on each day's table of a time range
 * (see {@link #query}).
 */
public class FlowStorage
{
  /**
   * Also used to find the existing tables and as the query bound when no table exists, a bound
   * that selects nothing.
   */
  public static final String TABLE_PREFIX = "FLOWS_";
  
  private static final long END_OF_TIME = 253402300799000L; // 9999-12-31
  
  private static final String COLUMNS = "ts TIMESTAMP NOT NULL, sensor VARCHAR(45), ifindex INTEGER, srcaddr VARCHAR(45), dstaddr VARCHAR(45), "
      + "srcport INTEGER, dstport INTEGER, protocol INTEGER, tos INTEGER, srcas INTEGER, dstas INTEGER, srccountry INTEGER, dstcountry INTEGER, "
      + "inbytes BIGINT, outbytes BIGINT, inpackets BIGINT, outpackets BIGINT";
  
  private static final String INSERT = "INSERT INTO %s (ts, sensor, ifindex, srcaddr, dstaddr, srcport, dstport, protocol, tos, srcas, dstas, "
      + "srccountry, dstcountry, inbytes, outbytes, inpackets, outpackets) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  
  private final Connection connection;
  /**
   * Names of all the day tables, kept sorted. Because yyyyMMdd sorts as text in date order,
   * headSet and subSet pick tables by date.
   */
  private final NavigableSet<String> tables = new TreeSet<String>();
  private final int keepDays;
  /**
   * Table name of the day on which cleanup last ran; it is compared with today's name so pruning
   * runs only once a day. It stays null until the first store.
   */
  private String lastCleanupDay;
  
  /**
   * Opens (or creates) the flow database at the given JDBC URL.
   */
  public FlowStorage(String url, int keepDays) throws SQLException
  {
    this.keepDays = keepDays;
    connection = DriverManager.getConnection(url, "SA", "");
    
    // Loads the tables already in the database, so days written before a restart are also queried
    // and pruned.
    try (ResultSet rs = connection.getMetaData().getTables(null, null, TABLE_PREFIX + "%", new String[] { "TABLE" }))
    {
      while (rs.next())
      {
        tables.add(rs.getString("TABLE_NAME"));
      }
    }
  }
  
  /**
   * Formats in the default time zone, so the days split at local midnight. A new SimpleDateFormat
   * is made on each call because its instances hold mutable state.
   */
  public static String tableName(Date date)
  {
    return TABLE_PREFIX + new SimpleDateFormat("yyyyMMdd").format(date);
  }
  
  public synchronized void store(List<FlowRecord> flows) throws SQLException
  {
    // LinkedHashMap keeps the days in the order their first flow appears. An empty list stores
    // nothing and only runs cleanup.
    Map<String, List<FlowRecord>> byDay = new LinkedHashMap<String, List<FlowRecord>>();
    for (FlowRecord flow : flows)
    {
      byDay.computeIfAbsent(tableName(flow.getTime()), k -> new ArrayList<FlowRecord>()).add(flow);
    }
    
    for (Map.Entry<String, List<FlowRecord>> day : byDay.entrySet())
    {
      String table = ensureTable(day.getKey());
      try (PreparedStatement ps = connection.prepareStatement(String.format(INSERT, table)))
      {
        for (FlowRecord flow : day.getValue())
        {
          // Each flow yields an inbound row on its input interface and an outbound row on its
          // output interface, so per-interface sums need no join.
          addRow(ps, flow, flow.getInputInterface(), true);
          addRow(ps, flow, flow.getOutputInterface(), false);
        }
        ps.executeBatch();
      }
    }
    
    cleanup();
  }
  
  private void addRow(PreparedStatement ps, FlowRecord flow, int ifIndex, boolean inbound) throws SQLException
  {
    int i = 1;
    ps.setTimestamp(i++, new Timestamp(flow.getTime().getTime()));
    ps.setString(i++, flow.getSensor());
    ps.setInt(i++, ifIndex);
    ps.setString(i++, flow.getSrcAddr());
    ps.setString(i++, flow.getDstAddr());
    ps.setInt(i++, flow.getSrcPort());
    ps.setInt(i++, flow.getDstPort());
    ps.setInt(i++, flow.getProtocol());
    ps.setInt(i++, flow.getTos());
    ps.setInt(i++, flow.getSrcAs());
    ps.setInt(i++, flow.getDstAs());
    ps.setInt(i++, NetFlowHelper.getCountry(flow.getSrcAddr()));
    ps.setInt(i++, NetFlowHelper.getCountry(flow.getDstAddr()));
    // Exactly one value of each in/out pair is non-zero. For example, a 1500-byte, 3-packet flow
    // gets inbytes 1500 and inpackets 3 on its input row, outbytes 1500 and outpackets 3 on its
    // output row, and zeros elsewhere.
    ps.setLong(i++, inbound ? flow.getBytes() : 0);
    ps.setLong(i++, inbound ? 0 : flow.getBytes());
    ps.setLong(i++, inbound ? flow.getPackets() : 0);
    ps.setLong(i++, inbound ? 0 : flow.getPackets());
    ps.addBatch();
  }
  
  private String ensureTable(String table) throws SQLException
  {
    if (!tables.contains(table))
    {
      try (Statement st = connection.createStatement())
      {
        st.execute("CREATE TABLE " + table + " (" + COLUMNS + ")");
      }
      tables.add(table);
    }
    return table;
  }
  
  /**
   * Drops the day tables older than the days to keep, once a day.
   */
  private void cleanup() throws SQLException
  {
    String today = tableName(new Date());
    if (today.equals(lastCleanupDay) || keepDays <= 0)
    {
      return;
    }
    lastCleanupDay = today;
    
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DAY_OF_MONTH, -keepDays);
    // With keepDays 7 this is the table of seven days ago. headSet excludes it, so that day, the
    // six days between and today survive, and every older table is dropped.
    String oldest = tableName(cal.getTime());
    
    // Iterates over a copy because removing from tables while walking its headSet view would throw
    // ConcurrentModificationException.
    for (String table : new ArrayList<String>(tables.headSet(oldest, false)))
    {
      try (Statement st = connection.createStatement())
      {
        st.execute("DROP TABLE " + table);
      }
      tables.remove(table);
      NetFlowContextPlugin.LOGGER.info("Dropped expired flow table " + table);
    }
  }
  
  /**
   * Runs the query on the table of each day between the two times (null: no limit) and returns one list of rows a
   * table. The query is given as its select list ("SELECT ..." over the alias "f"), the extra conditions (empty, or
   * conditions whose last may end with "AND") and what follows the WHERE clause (GROUP BY, ORDER BY). Sums come back
   * as Long.
   */
  public synchronized List<List<Object[]>> query(String select, Date start, Date stop, String where, String suffix) throws SQLException
  {
    List<List<Object[]>> result = new ArrayList<List<Object[]>>();
    
    // A missing bound becomes the first or last known table. With no tables, both bounds are the
    // prefix alone, and subSet matches nothing.
    String from = start != null ? tableName(start) : tables.isEmpty() ? TABLE_PREFIX : tables.first();
    String to = stop != null ? tableName(stop) : tables.isEmpty() ? TABLE_PREFIX : tables.last();
    // TreeSet.subSet throws IllegalArgumentException when from sorts after to, so a start after
    // the stop returns the empty result first.
    if (from.compareTo(to) > 0)
    {
      return result;
    }
    
    // Day tables span whole days, so the exact ts bounds are still needed for ranges that start or
    // end in the middle of a day.
    String conditions = NetFlowHelper.joinConditions(where, NetFlowHelper.prefixKey("ts") + " >= ? " + NetFlowHelper.SQL_AND + " "
        + NetFlowHelper.prefixKey("ts") + " <= ?");
    
    for (String table : tables.subSet(from, true, to, true))
    {
      String sql = select + " FROM " + table + " " + NetFlowHelper.TABLE_ALIAS + " WHERE " + conditions + (suffix != null ? " " + suffix : "");
      
      try (PreparedStatement ps = connection.prepareStatement(sql))
      {
        // No start binds epoch 0 and no stop binds END_OF_TIME, so both placeholders are always
        // bound.
        ps.setTimestamp(1, new Timestamp(start != null ? start.getTime() : 0));
        ps.setTimestamp(2, new Timestamp(stop != null ? stop.getTime() : END_OF_TIME));
        
        List<Object[]> rows = new ArrayList<Object[]>();
        try (ResultSet rs = ps.executeQuery())
        {
          int columns = rs.getMetaData().getColumnCount();
          while (rs.next())
          {
            Object[] row = new Object[columns];
            for (int i = 0; i < columns; i++)
            {
              row[i] = normalize(rs.getObject(i + 1));
            }
            rows.add(row);
          }
        }
        // Added even when empty, so result holds one list per table, in date order.
        result.add(rows);
      }
    }
    
    return result;
  }
  
  private static Object normalize(Object value)
  {
    // Sums of BIGINT columns can come back as BigDecimal or BigInteger, and they are turned into
    // long so callers can cast every sum alike. For example, BigDecimal 1500 becomes 1500L.
    if (value instanceof BigDecimal || value instanceof BigInteger)
    {
      return ((Number) value).longValue();
    }
    return value;
  }
  
  public synchronized void close()
  {
    try (Statement st = connection.createStatement())
    {
      st.execute("SHUTDOWN");
    }
    catch (SQLException ex)
    {
      NetFlowContextPlugin.LOGGER.warn("Error closing flow storage", ex);
    }
  }
}
