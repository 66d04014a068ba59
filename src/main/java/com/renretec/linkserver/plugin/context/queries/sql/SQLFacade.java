package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextDescriptor;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextFieldReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextMemberReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.SelectStatement;
import com.renretec.linkserver.plugin.context.queries.sql.model.Statement;
import com.renretec.linkserver.query.FormatHelper;
import com.renretec.linkserver.query.QueryConstants;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs queries over contexts and writes edited results back.
 * <p>
 * A query runs in a private in-memory database that lives as long as the query: the contexts' data is copied into
 * temporary tables there and the transformed select reads them. Result fields are named after the result columns:
 * "ALIAS$MEMBER$FIELD" gives "aliasMemberField" (each part lower-cased, parts after the first capitalized, "_"
 * dropped with the next letter capitalized), so "info.childInfo$city" gives "infoChildinfoCity" and the fixed columns
 * give "infoContextId", "infoParentId" and "infoRecordIndex"; a column alias of the select list keeps its case.
 */
public class SQLFacade
{
  private static final String DRIVER = "org.hsqldb.jdbc.JDBCDriver";
  private static final String CONTEXT_ID_SUFFIX = camel(QueryConstants.CONTEXT_ID_COLUMN, true);
  private static final String PARENT_ID_SUFFIX = camel(QueryConstants.PARENT_ID_COLUMN, true);
  private static final String RECORD_INDEX_SUFFIX = camel(QueryConstants.RECORD_INDEX_COLUMN, true);

  private static final AtomicLong DATABASE_COUNTER = new AtomicLong();

  /**
   * Parses and runs a select; the parameters are bound in order to its "?" marks. Warnings noted while it runs go to
   * the log.
   */
  public static DataTable executeSQLSelect(String query, CallerController caller, Object... params) throws SyntaxErrorException, SQLException, ContextException
  {
    Statement statement = Parser.parse(query, caller);

    if (!(statement instanceof SelectStatement))
      throw new SyntaxErrorException("Not a select: " + query);

    SelectStatement select = (SelectStatement) statement;
    Executor executor = Executor.create(select);
    executor.setWarnings(new SQLWarnings());

    Connection conn = openConnection();
    try
    {
      ResultSet rs = executor.executeQuery(caller, conn, params != null ? params : new Object[0]);
      try
      {
        return toDataTable(rs, select);
      }
      finally
      {
        rs.close();
      }
    }
    finally
    {
      try
      {
        executor.dropTables(conn);
      }
      finally
      {
        conn.close();
      }
    }
  }

  private static Connection openConnection() throws SQLException
  {
    try
    {
      Class.forName(DRIVER);
    }
    catch (ClassNotFoundException ex)
    {
      throw new SQLException("Database driver not found: " + DRIVER, ex);
    }
    // The database is dropped when its last connection closes
    return DriverManager.getConnection("jdbc:hsqldb:mem:query" + DATABASE_COUNTER.incrementAndGet() + ";shutdown=true", "SA", "");
  }

  private static DataTable toDataTable(ResultSet rs, SelectStatement select) throws SQLException
  {
    ResultSetMetaData md = rs.getMetaData();
    int count = md.getColumnCount();

    TableFormat format = new TableFormat();
    Set<String> names = new HashSet<String>();
    for (int i = 1; i <= count; i++)
    {
      String label = md.getColumnLabel(i);
      String name = fieldName(label, select);
      String unique = name;
      for (int n = 2; !names.add(unique.toLowerCase(Locale.ENGLISH)); n++)
        unique = name + n;
      format.addField(fieldFormat(unique, label, md.getColumnType(i), select));
    }

    DataTable table = new DataTable(format);
    while (rs.next())
    {
      DataRecord rec = table.addRecord();
      for (int i = 1; i <= count; i++)
      {
        FieldFormat ff = format.getField(i - 1);
        Object value = fieldValue(rs.getObject(i), ff);
        try
        {
          rec.setValue(ff.getName(), value, false);
        }
        catch (Exception ex)
        {
          Log.QUERIES.debug("Unable to convert value '" + value + "' of field '" + ff.getName() + "': " + ex.getMessage());
          if (value != null)
          {
            try
            {
              rec.setValue(ff.getName(), ff.valueFromString(value.toString()), false);
            }
            catch (Exception ex1)
            {
              Log.QUERIES.debug("Unable to parse value '" + value + "' of field '" + ff.getName() + "': " + ex1.getMessage());
            }
          }
        }
      }
    }
    return table;
  }

  private static String fieldName(String label, SelectStatement select)
  {
    for (String alias : select.getColumnAliases())
    {
      if (alias.equalsIgnoreCase(label) && alias.matches("[A-Za-z_][A-Za-z0-9_]*"))
        return alias;
    }
    String[] parts = label.split("\\" + QueryConstants.SEPARATOR);
    StringBuilder sb = new StringBuilder(camel(parts[0], false));
    for (int i = 1; i < parts.length; i++)
      sb.append(camel(parts[i], true));
    String name = sb.toString().replaceAll("[^A-Za-z0-9_]", "_");
    return name.length() == 0 || !Character.isLetter(name.charAt(0)) ? "f" + name : name;
  }

  /**
   * Lower-cases a name part, drops each "_" and capitalizes the letter after it; with capitalize, the first letter
   * too: "CONTEXT_ID" gives "ContextId".
   */
  private static String camel(String part, boolean capitalize)
  {
    StringBuilder sb = new StringBuilder();
    boolean upper = capitalize;
    for (char c : part.toLowerCase(Locale.ENGLISH).toCharArray())
    {
      if (c == '_' && sb.length() > 0)
      {
        upper = true;
        continue;
      }
      sb.append(upper ? Character.toUpperCase(c) : c);
      upper = false;
    }
    return sb.toString();
  }

  /**
   * The format of the context field a column comes from, if the column is one; otherwise a format for the column's
   * SQL type.
   */
  private static FieldFormat fieldFormat(String name, String label, int sqlType, SelectStatement select)
  {
    FieldFormat ff = null;
    String[] parts = label.split("\\" + QueryConstants.SEPARATOR);
    if (parts.length == 3)
    {
      ContextDescriptor cd = select.getContextDescriptor(parts[0]);
      ContextMemberReference member = cd != null ? ContextHelper.getMemberByName(parts[1], cd) : null;
      if (member != null)
      {
        for (ContextFieldReference field : member.getFields())
        {
          if (parts[2].equalsIgnoreCase(field.getName()) && field.getFormat() != null)
          {
            ff = FormatHelper.mergeFormats(name, Collections.singletonList(field.getFormat()));
            break;
          }
        }
      }
    }
    if (parts.length == 2)
    {
      // A member of several records beside other members comes as one column holding its whole table
      ContextDescriptor cd = select.getContextDescriptor(parts[0]);
      ContextMemberReference member = cd != null ? ContextHelper.getMemberByName(parts[1], cd) : null;
      if (member != null && member.isWrapped())
      {
        ff = FieldFormat.create(name, FieldFormat.TABLE_FIELD);
        ff.setDescription(member.getName());
      }
    }
    if (ff == null)
    {
      ff = FieldFormat.create(name, fieldType(sqlType));
      ff.setDescription(label);
    }
    ff.setNullable(true);
    return ff;
  }

  private static char fieldType(int sqlType)
  {
    switch (sqlType)
    {
      case Types.INTEGER:
      case Types.SMALLINT:
      case Types.TINYINT:
        return FieldFormat.INTEGER_FIELD;
      case Types.BIGINT:
        return FieldFormat.LONG_FIELD;
      case Types.REAL:
      case Types.FLOAT:
        return FieldFormat.FLOAT_FIELD;
      case Types.DOUBLE:
      case Types.DECIMAL:
      case Types.NUMERIC:
        return FieldFormat.DOUBLE_FIELD;
      case Types.BOOLEAN:
      case Types.BIT:
        return FieldFormat.BOOLEAN_FIELD;
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
      case Types.TIME_WITH_TIMEZONE:
      case Types.TIMESTAMP_WITH_TIMEZONE:
        return FieldFormat.DATE_FIELD;
      default:
        return FieldFormat.STRING_FIELD;
    }
  }

  private static Object fieldValue(Object value, FieldFormat ff) throws SQLException
  {
    if (value instanceof Clob)
    {
      Clob clob = (Clob) value;
      value = clob.getSubString(1, (int) clob.length());
    }
    if (value instanceof Date)
    {
      value = new Date(((Date) value).getTime());
    }
    if (value instanceof byte[])
    {
      StringBuilder sb = new StringBuilder();
      for (byte b : (byte[]) value)
        sb.append(String.format("%02x", b));
      value = sb.toString();
    }
    if (value instanceof String && ff.getType() == FieldFormat.TABLE_FIELD)
    {
      value = decodeTable((String) value, ff);
    }
    if (value instanceof Number && ff.getType() == FieldFormat.STRING_FIELD)
    {
      value = value.toString();
    }
    return value;
  }

  /**
   * Nested tables are stored in their usual encoding, the tables of wrapped members with invisible separators.
   */
  private static DataTable decodeTable(String encoded, FieldFormat ff)
  {
    try
    {
      return new DataTable(encoded);
    }
    catch (Exception ex)
    {
      try
      {
        return new DataTable(encoded, new ClassicEncodingSettings(false));
      }
      catch (Exception ex1)
      {
        Log.QUERIES.debug("Unable to decode table of field '" + ff.getName() + "': " + ex1.getMessage());
        return null;
      }
    }
  }

  /**
   * Writes the values of a query result back into the contexts they came from. A context's fields can be written
   * back only if the result holds its context column ("aliasContextId"); the record of a multi-record variable is
   * found by the record index column ("aliasRecordIndex", the first record if absent). Only values that differ are
   * written, and read-only variables and fields are left alone.
   */
  public static void absorbData(DataTable table, CallerController caller) throws ContextException
  {
    TableFormat format = table.getFormat();

    // Field prefix (the alias part) of each context column, and the member fields of that alias
    Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
    for (FieldFormat ff : format.getFields())
    {
      String name = ff.getName();
      if (name.endsWith(CONTEXT_ID_SUFFIX) && name.length() > CONTEXT_ID_SUFFIX.length())
        groups.put(name.substring(0, name.length() - CONTEXT_ID_SUFFIX.length()), new ArrayList<String>());
    }
    for (FieldFormat ff : format.getFields())
    {
      String name = ff.getName();
      for (Map.Entry<String, List<String>> group : groups.entrySet())
      {
        String prefix = group.getKey();
        if (name.startsWith(prefix) && name.length() > prefix.length() && !name.equals(prefix + CONTEXT_ID_SUFFIX) && !name.equals(prefix + PARENT_ID_SUFFIX)
            && !name.equals(prefix + RECORD_INDEX_SUFFIX))
          group.getValue().add(name);
      }
    }

    // Values read from contexts (by context path and variable name) and those changed
    Map<String, Map<String, DataTable>> values = new LinkedHashMap<String, Map<String, DataTable>>();
    Set<String> changed = new HashSet<String>();

    for (DataRecord rec : table)
    {
      for (Map.Entry<String, List<String>> group : groups.entrySet())
      {
        String prefix = group.getKey();
        String path = rec.getString(prefix + CONTEXT_ID_SUFFIX);
        Context<?> con = path != null ? Server.getContextManager().get(path, caller) : null;
        if (con == null)
          continue;

        int recordIndex = 0;
        if (format.hasField(prefix + RECORD_INDEX_SUFFIX) && rec.getValue(prefix + RECORD_INDEX_SUFFIX) != null)
          recordIndex = ((Number) rec.getValue(prefix + RECORD_INDEX_SUFFIX)).intValue();

        for (String fieldName : group.getValue())
        {
          String rest = fieldName.substring(prefix.length());
          for (VariableDefinition vd : con.getVariableDefinitions(caller))
          {
            FieldFormat target = findField(vd, rest);
            if (target == null)
              continue;

            Map<String, DataTable> contextValues = values.get(path);
            if (contextValues == null)
            {
              contextValues = new LinkedHashMap<String, DataTable>();
              values.put(path, contextValues);
            }
            DataTable value = contextValues.get(vd.getName());
            if (value == null)
            {
              value = con.getVariable(vd.getName(), caller).clone();
              contextValues.put(vd.getName(), value);
            }

            if (recordIndex < value.getRecordCount() && !target.isReadonly())
            {
              DataRecord targetRecord = value.getRecord(recordIndex);
              try
              {
                Object newValue = target.convertValue(rec.getValue(fieldName));
                if (!Util.equals(newValue, targetRecord.getValue(target.getName())))
                {
                  targetRecord.setValue(target.getName(), newValue);
                  changed.add(path + QueryConstants.SEPARATOR + vd.getName());
                }
              }
              catch (Exception ex)
              {
                throw new ContextException("Unable to set field '" + target.getName() + "' of variable '" + vd.getName() + "' in " + path + ": " + ex.getMessage(), ex);
              }
            }
            break;
          }
        }
      }
    }

    for (Map.Entry<String, Map<String, DataTable>> contextValues : values.entrySet())
    {
      for (Map.Entry<String, DataTable> value : contextValues.getValue().entrySet())
      {
        if (!changed.contains(contextValues.getKey() + QueryConstants.SEPARATOR + value.getKey()))
          continue;
        Context con = Server.getContextManager().get(contextValues.getKey(), caller);
        Log.QUERIES.debug("Writing query results back to variable '" + value.getKey() + "' of " + contextValues.getKey());
        con.setVariable(value.getKey(), caller, value.getValue());
      }
    }
  }

  /**
   * The field of a writable variable whose result field name ends with the given part (member and field parts).
   */
  private static FieldFormat findField(VariableDefinition vd, String rest)
  {
    if (!vd.isWritable() || vd.getFormat() == null)
      return null;
    String member = camel(vd.getName(), true);
    if (!rest.toLowerCase(Locale.ENGLISH).startsWith(member.toLowerCase(Locale.ENGLISH)))
      return null;
    String field = rest.substring(member.length());
    for (FieldFormat ff : vd.getFormat().getFields())
    {
      if (camel(ff.getName(), true).equalsIgnoreCase(field))
        return ff;
    }
    return null;
  }
}
