/*
 * Turns function parameters into SQL WHERE text for the flow tables and supplies the name maps the
 * functions show. makeQueryWhere adds one condition for each set parameter through addCondition.
 * Each value goes through literal, which quotes address columns via toAddress and turns other
 * values into plain integers. loadTables, called at plug-in start, replaces the country ranges and
 * AS names read from the data directory, and getCountry looks addresses up in those ranges.
 * Application names come from a common table, or else from a bundled ports file cached on first
 * use.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.netflow.dns.DnsHostResolver;
import com.renretec.linkserver.plugin.context.netflow.functions.NetFlowFunctionDefinition;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * SQL building blocks of the NetFlow functions (over the flow tables, alias "f") and the names they show: countries,
 * autonomous systems, applications (ports) and conversations.
 * <p>
 * Values of the conditions are written into the SQL only after checking them: numbers as numbers, addresses as
 * quoted IP address literals; anything else is refused.
 */
public class NetFlowHelper
{
  /**
   * prefixKey puts this alias in front of a column, so "srcaddr" becomes "f.srcaddr"; queries must
   * therefore name the flow table f.
   */
  public static final String TABLE_ALIAS = "f";
  public static final String SQL_AND = "AND";
  public static final String SQL_OR = "OR";
  
  /**
   * Common table (users.admin.common.&lt;name&gt;) whose rows (port, name) name the applications.
   */
  public static final String COMMON_TABLE_APPLICATIONS = "netflowApplications";
  public static final String COMMON_TABLE_OWNER = "admin";
  
  /**
   * Optional files in the plug-in's data directory: "firstAddress,lastAddress,countryCode" ranges giving the
   * country of an address, and "number,name" lines naming the autonomous systems.
   */
  public static final String COUNTRIES_FILE = "countries.csv";
  public static final String AS_FILE = "as.csv";
  
  /**
   * IPV4 checks only the shape, one to three digits per part, and ipv4ToLong adds the 0 to 255
   * check. IPV6 accepts hex digits, dots and colons with at least one colon.
   */
  private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
  private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");
  /**
   * Takes the leading identifier, dots allowed, from a key such as "f.srcport <>", giving
   * "f.srcport".
   */
  private static final Pattern COLUMN = Pattern.compile("^\\s*([A-Za-z_][A-Za-z0-9_.]*)");
  
  /**
   * literal quotes the values of these columns as addresses, matching them by the name that
   * follows any table prefix.
   */
  private static final String[] ADDRESS_COLUMNS = { "sensor", "srcaddr", "dstaddr" };
  
  /**
   * Country ids are positions in this array plus one, so getCountriesMap and loadTables agree only
   * as long as both use this array.
   */
  private static final String[] COUNTRY_CODES = Locale.getISOCountries();
  
  /**
   * Replaced whole by loadTables rather than changed in place, so a reader sees either the old
   * table or the new one. Keys are first addresses; each value holds the last address and the
   * country id.
   */
  private static volatile TreeMap<Long, long[]> countryRanges = new TreeMap<Long, long[]>();
  /**
   * Empty until loadTables runs.
   */
  private static volatile Map<Object, String> asNames = Collections.emptyMap();
  /**
   * Built once by getDefaultApplications under its lock.
   */
  private static Map<Object, String> defaultApplications;
  
  public static String prefixKey(String key)
  {
    return TABLE_ALIAS + "." + key;
  }
  
  /**
   * Joins a condition to a WHERE clause with AND, unless the clause is empty or already ends with AND or OR.
   */
  public static String joinConditions(String where, String condition)
  {
    // Examples: ("f.tos = 0", "f.protocol = 6") gives "f.tos = 0 AND f.protocol = 6", and ("f.tos
    // = 0 OR", "f.protocol = 6") gives "f.tos = 0 OR f.protocol = 6". A null or blank condition
    // returns the clause unchanged, with null turned into an empty string.
    if (condition == null || condition.trim().isEmpty())
    {
      return where == null ? "" : where;
    }
    if (where == null || where.trim().isEmpty())
    {
      return condition;
    }
    String upper = where.trim().toUpperCase(Locale.ENGLISH);
    // The space before AND or OR keeps a clause that ends in a name such as "f.brand" from
    // counting as a trailing operator.
    if (upper.endsWith(" " + SQL_AND) || upper.endsWith(" " + SQL_OR) || upper.equals(SQL_AND) || upper.equals(SQL_OR))
    {
      return where.trim() + " " + condition;
    }
    return where.trim() + " " + SQL_AND + " " + condition;
  }
  
  /**
   * Adds the condition "key operator value" (the key given with its operator, like "f.srcport &lt;&gt;") to the
   * WHERE clause.
   */
  public static String makeQueryWhere(String where, String keyWithOperator, Object value) throws ContextException
  {
    java.util.regex.Matcher m = COLUMN.matcher(keyWithOperator);
    // When there is no leading identifier, the whole key is passed on, and literal still decides
    // by the text after its last dot.
    String column = m.find() ? m.group(1) : keyWithOperator;
    return joinConditions(where, keyWithOperator + " " + literal(column, value));
  }
  
  /**
   * Adds to the WHERE clause a condition for each filter the function parameters set: sensor, interface,
   * endpoint (either address), port (either port), autonomous system and country (either side), source and
   * destination address, protocol and type of service.
   */
  public static String makeQueryWhere(String where, DataTable parameters) throws ContextException
  {
    String res = where == null ? "" : where;
    // Only the first record is read; with no parameters or no records, the clause is returned as
    // given.
    if (parameters == null || parameters.getRecordCount() == 0)
    {
      return res;
    }
    DataRecord rec = parameters.rec();
    
    // Conditions are appended in this fixed order and joined with AND, so every filter that is set
    // must hold.
    res = addCondition(res, rec, NetFlowFunctionDefinition.FIF_SENSOR, "sensor");
    res = addCondition(res, rec, NetFlowFunctionDefinition.FIF_INTERFACE, "ifindex");
    res = addCondition(res, rec, NetFlowFunctionDefinition.FIF_ENDPOINT, "srcaddr", "dstaddr");
    res = addCondition(res, rec, NetFlowFunctionDefinition.FIF_PORT, "srcport", "dstport");
    res = addCondition(res, rec, NetFlowFunctionDefinition.FIF_AS, "srcas", "dstas");
    res = addCondition(res, rec, NetFlowFunctionDefinition.FIF_COUNTRY, "srccountry", "dstcountry");
    res = addCondition(res, rec, NetFlowFunctionDefinition.FIF_SRC_ADDR, "srcaddr");
    res = addCondition(res, rec, NetFlowFunctionDefinition.FIF_DST_ADDR, "dstaddr");
    res = addCondition(res, rec, NetFlowFunctionDefinition.FIF_PROTOCOL, "protocol");
    res = addCondition(res, rec, NetFlowFunctionDefinition.FIF_TOS, "tos");
    
    return res;
  }
  
  /**
   * The condition that one of the columns equals the record's field, if the field is set.
   */
  private static String addCondition(String where, DataRecord rec, String field, String... columns) throws ContextException
  {
    // Skipping absent, null and blank fields lets one parameter table serve functions that define
    // only some of the filters.
    if (!rec.hasField(field))
    {
      return where;
    }
    Object value = rec.getValue(field);
    if (value == null || (value instanceof String && ((String) value).trim().isEmpty()))
    {
      return where;
    }
    
    StringBuilder condition = new StringBuilder();
    for (String column : columns)
    {
      if (condition.length() > 0)
      {
        condition.append(" " + SQL_OR + " ");
      }
      condition.append(prefixKey(column) + " = " + literal(column, value));
    }
    
    return joinConditions(where, columns.length > 1 ? "(" + condition + ")" : condition.toString());
  }
  
  /**
   * The SQL literal of a value compared with the column.
   */
  public static String literal(String column, Object value) throws ContextException
  {
    // "f.srcaddr" and "SRCADDR" both become "srcaddr" here, so neither the prefix nor the case
    // changes the choice.
    String name = column.substring(column.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
    
    if (Arrays.asList(ADDRESS_COLUMNS).contains(name))
    {
      return "'" + toAddress(value) + "'";
    }
    
    // Other columns take a whole number. A Number is cut to its long value (6.7 becomes 6), and a
    // string is trimmed and parsed (" 17 " becomes 17). Anything else, such as "tcp", is refused
    // with a ContextException.
    if (value instanceof Number)
    {
      return Long.toString(((Number) value).longValue());
    }
    try
    {
      return Long.toString(Long.parseLong(String.valueOf(value).trim()));
    }
    catch (NumberFormatException ex)
    {
      throw new ContextException(MessageFormat.format(Lres.get().getString("errBadFilterValue"), value, name));
    }
  }
  
  /**
   * An IP address literal from an address, a resolved host name or an IPv4 address given as a number.
   */
  private static String toAddress(Object value) throws ContextException
  {
    if (value instanceof Number)
    {
      // A number is read as a 32-bit IPv4 address, most significant byte first: 167772161 gives
      // 10.0.0.1.
      long n = ((Number) value).longValue();
      return ((n >> 24) & 0xFF) + "." + ((n >> 16) & 0xFF) + "." + ((n >> 8) & 0xFF) + "." + (n & 0xFF);
    }
    
    String s = String.valueOf(value).trim();
    // Text shaped like an address is used as it is. Anything else is taken as a host name and
    // resolved through DnsHostResolver, and it is refused when that yields nothing.
    if (IPV4.matcher(s).matches() || IPV6.matcher(s).matches())
    {
      return s;
    }
    
    String address = DnsHostResolver.get().getAddress(s);
    if (address != null)
    {
      return address;
    }
    
    throw new ContextException(MessageFormat.format(Lres.get().getString("errBadAddress"), s));
  }
  
  /**
   * Country ids (the position of the ISO code among all ISO codes, from 1) and their names.
   */
  public static Map<Object, String> getCountriesMap()
  {
    // Built anew on each call; insertion order keeps the ids ascending from 1, matching the ids
    // that loadTables stores.
    Map<Object, String> map = new LinkedHashMap<Object, String>();
    for (int i = 0; i < COUNTRY_CODES.length; i++)
    {
      map.put(i + 1, new Locale("", COUNTRY_CODES[i]).getDisplayCountry(Locale.ENGLISH));
    }
    return map;
  }
  
  /**
   * The country id of an address, 0 when unknown (no range of the countries file holds it).
   */
  public static int getCountry(String address)
  {
    // Only IPv4 text has a country: anything else, including IPv6 and host names, gives 0.
    Long n = ipv4ToLong(address);
    if (n == null)
    {
      return 0;
    }
    Map.Entry<Long, long[]> range = countryRanges.floorEntry(n);
    return range != null && n <= range.getValue()[0] ? (int) range.getValue()[1] : 0;
  }
  
  public static Map<Object, String> getASMap()
  {
    return asNames;
  }
  
  /**
   * Application names by port: the admin's common table of applications if it exists, else the well-known ports.
   */
  public static Map<Object, String> getApplicationTypesFromCommonTablesMap()
  {
    try
    {
      // Without a context manager, the lookup is skipped and the defaults are used.
      Context table = Server.getContextManager() != null ? Server.getContextManager().get(ContextUtils.commonTableContextPath(COMMON_TABLE_OWNER, COMMON_TABLE_APPLICATIONS),
          Server.getCallerController()) : null;
      // A table that has no view function also falls back to the defaults.
      if (table != null && table.getFunctionDefinition("view") != null)
      {
        DataTable rows = table.callFunction("view", Server.getCallerController());
        Map<Object, String> map = new LinkedHashMap<Object, String>();
        for (DataRecord rec : rows)
        {
          // The first column is the port and the second the name; a later row with the same port
          // replaces the earlier one.
          map.put(rec.getInt(0), rec.getString(1));
        }
        return map;
      }
    }
    catch (Exception ex)
    {
      // Any failure, not only a missing table, falls back to the well-known ports after a warning.
      NetFlowContextPlugin.LOGGER.warn("Error reading the applications table", ex);
    }
    
    return getDefaultApplications();
  }
  
  private static synchronized Map<Object, String> getDefaultApplications()
  {
    // Loaded once and cached for the life of the process; synchronized so that concurrent first
    // calls build it only once.
    if (defaultApplications == null)
    {
      Map<Object, String> map = new TreeMap<Object, String>();
      Properties props = new Properties();
      // The resource name is relative to this class's package; when the resource is absent, the
      // map is empty.
      try (InputStream is = NetFlowHelper.class.getResourceAsStream("applications.properties"))
      {
        if (is != null)
        {
          props.load(is);
        }
      }
      catch (IOException ex)
      {
        NetFlowContextPlugin.LOGGER.warn("Error reading the well-known ports", ex);
      }
      for (String port : props.stringPropertyNames())
      {
        // Keys become Integer ports, like the Integer keys read from the common table, and the
        // TreeMap keeps them sorted.
        map.put(Integer.valueOf(port), props.getProperty(port));
      }
      defaultApplications = Collections.unmodifiableMap(map);
    }
    return defaultApplications;
  }
  
  public static String getConversationDescription(String srcAddr, String dstAddr)
  {
    return srcAddr + " <-> " + dstAddr;
  }
  
  /**
   * Loads the optional countries and autonomous system files of the data directory.
   */
  public static void loadTables(File directory)
  {
    // New maps are filled completely and then swapped into the volatile fields, so lookups running
    // meanwhile never see a half-loaded table. A missing file gives an empty table and drops the
    // earlier content.
    TreeMap<Long, long[]> ranges = new TreeMap<Long, long[]>();
    for (String[] line : readCsv(new File(directory, COUNTRIES_FILE), 3))
    {
      Long first = ipv4ToLong(line[0]);
      Long last = ipv4ToLong(line[1]);
      // An unknown code gives indexOf -1 and so country 0, and the line is dropped. Lines whose
      // addresses are not valid IPv4 are dropped too. When a first address repeats, the later line
      // is kept.
      int country = Arrays.asList(COUNTRY_CODES).indexOf(line[2].toUpperCase(Locale.ENGLISH)) + 1;
      if (first != null && last != null && country > 0)
      {
        ranges.put(first, new long[] { last, country });
      }
    }
    countryRanges = ranges;
    
    Map<Object, String> names = new LinkedHashMap<Object, String>();
    for (String[] line : readCsv(new File(directory, AS_FILE), 2))
    {
      try
      {
        // Lines whose number does not parse are logged and skipped; when a number repeats, the
        // later name is kept.
        names.put(Integer.valueOf(line[0]), line[1]);
      }
      catch (NumberFormatException ex)
      {
        NetFlowContextPlugin.LOGGER.warn("Bad autonomous system line: " + String.join(",", line));
      }
    }
    asNames = names;
  }
  
  private static Iterable<String[]> readCsv(File file, int columns)
  {
    java.util.List<String[]> lines = new java.util.ArrayList<String[]>();
    if (!file.isFile())
    {
      return lines;
    }
    try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
    {
      String line;
      while ((line = reader.readLine()) != null)
      {
        // The split limit keeps any commas after the last separator in the last field, so a name
        // containing a comma stays whole; lines with fewer fields are skipped.
        String[] parts = line.split(",", columns);
        // Only lines whose very first character is # count as comments; indented ones do not.
        if (parts.length == columns && !line.startsWith("#"))
        {
          for (int i = 0; i < parts.length; i++)
          {
            parts[i] = parts[i].trim();
          }
          lines.add(parts);
        }
      }
    }
    catch (IOException ex)
    {
      // Lines read before the error are still returned.
      NetFlowContextPlugin.LOGGER.warn("Error reading " + file, ex);
    }
    return lines;
  }
  
  private static Long ipv4ToLong(String address)
  {
    if (address == null || !IPV4.matcher(address).matches())
    {
      return null;
    }
    long n = 0;
    for (String part : address.split("\\."))
    {
      // Each part has at most three digits, so parsing cannot fail; a part above 255 rejects the
      // whole address.
      int b = Integer.parseInt(part);
      if (b > 255)
      {
        return null;
      }
      n = (n << 8) | b;
    }
    return n;
  }
}
