/*
 * Holds two ordered lookup tables of Hibernate dialect names, filled once in a static block and
 * exposed read-only, and runs native SQL through a Hibernate JdbcConnectionAccess. Each query
 * method obtains its own connection, runs one statement, commits when auto-commit is off and
 * releases the connection in a finally block. The select path maps each column's JDBC type to a
 * field type with getFieldType, builds the table format from it, then reads every cell with
 * getValue using that same type, so the two switches must stay in step.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.engine.jdbc.spi.JdbcConnectionAccess;

/**
 * The SQL dialects offered in the server configuration, their names in the database cluster
 * configuration, and native SQL run on a connection of the persistence layer.
 */
public class DatabaseHelper
{
  /**
   * Short Hibernate dialect name to the database it is for, in the order shown to the user.
   */
  private static final Map<String, String> SQL_DIALECTS = new LinkedHashMap<String, String>();

  /**
   * Short Hibernate dialect name to the dialect word of the database cluster configuration.
   * Dialects missing here are clustered with the standard dialect.
   */
  private static final Map<String, String> CLUSTER_DIALECTS = new LinkedHashMap<String, String>();

  /**
   * Insertion order here is the order the LinkedHashMaps return their entries, so it sets the
   * order of the dialect list; SQLServer2008Dialect is put only into SQL_DIALECTS.
   */
  static
  {
    SQL_DIALECTS.put("DerbyTenSevenDialect", "Apache Derby");
    SQL_DIALECTS.put("MySQL5InnoDBDialect", "MySQL");
    SQL_DIALECTS.put("SQLServer2008Dialect", "Microsoft SQL Server");
    SQL_DIALECTS.put("Oracle10gDialect", "Oracle");
    SQL_DIALECTS.put("PostgreSQL82Dialect", "PostgreSQL");
    SQL_DIALECTS.put("FirebirdDialect", "Firebird");

    CLUSTER_DIALECTS.put("DerbyTenSevenDialect", "derby");
    CLUSTER_DIALECTS.put("MySQL5InnoDBDialect", "mysql");
    CLUSTER_DIALECTS.put("Oracle10gDialect", "oracle");
    CLUSTER_DIALECTS.put("PostgreSQL82Dialect", "postgresql");
    CLUSTER_DIALECTS.put("FirebirdDialect", "firebird");
  }

  public static Map<String, String> getSqlDialects()
  {
    // Callers get a read-only view over the live map, so a put on the result throws
    // UnsupportedOperationException instead of changing the static table.
    return Collections.unmodifiableMap(SQL_DIALECTS);
  }

  public static Map<String, String> getClusterDialects()
  {
    return Collections.unmodifiableMap(CLUSTER_DIALECTS);
  }

  /**
   * Runs one statement that changes the database and commits it. Returns the number of rows it
   * changed.
   */
  public static int executeNativeUpdateQuery(JdbcConnectionAccess access, String query) throws SQLException
  {
    // The connection belongs to this call, and whatever happens below, the outer finally hands it
    // back through releaseConnection.
    Connection connection = access.obtainConnection();
    try
    {
      Statement statement = connection.createStatement();
      try
      {
        int rows = statement.executeUpdate(query);
        // With auto-commit on, the driver has already committed; otherwise the change would stay
        // pending on a connection about to be released, so it is committed before the row count is
        // returned.
        if (!connection.getAutoCommit())
        {
          connection.commit();
        }
        return rows;
      }
      finally
      {
        statement.close();
      }
    }
    catch (SQLException ex)
    {
      // When the statement fails, an open transaction is rolled back before the same SQLException
      // is rethrown, so no partial change stays on the connection.
      if (!connection.getAutoCommit())
      {
        connection.rollback();
      }
      throw ex;
    }
    finally
    {
      access.releaseConnection(connection);
    }
  }

  /**
   * Runs one query and returns its rows, one record each, with one field per column named after
   * the column label in lower case.
   */
  public static DataTable executeNativeSelectQuery(JdbcConnectionAccess access, String query) throws SQLException
  {
    Connection connection = access.obtainConnection();
    try
    {
      Statement statement = connection.createStatement();
      try
      {
        ResultSet rs = statement.executeQuery(query);
        ResultSetMetaData meta = rs.getMetaData();

        TableFormat format = new TableFormat();
        // Each column becomes a nullable field named by its lower-cased label and described by the
        // label as returned, so a label CustomerId gives field customerid described as CustomerId.
        for (int i = 1; i <= meta.getColumnCount(); i++)
        {
          FieldFormat ff = FieldFormat.create(meta.getColumnLabel(i).toLowerCase(), getFieldType(meta.getColumnType(i)), meta.getColumnLabel(i));
          ff.setNullable(true);
          format.addField(ff);
        }

        DataTable result = new DataTable(format);
        while (rs.next())
        {
          DataRecord rec = result.addRecord();
          for (int i = 1; i <= meta.getColumnCount(); i++)
          {
            // JDBC columns count from 1 while record fields count from 0, hence i - 1, and the
            // field type chosen from the metadata decides which getter reads the cell.
            rec.setValue(i - 1, getValue(rs, i, format.getField(i - 1).getType()));
          }
        }
        rs.close();

        // Ends the reading transaction so that its locks are released.
        if (!connection.getAutoCommit())
        {
          connection.commit();
        }

        return result;
      }
      finally
      {
        statement.close();
      }
    }
    finally
    {
      access.releaseConnection(connection);
    }
  }

  /**
   * JDBC types not listed, such as VARCHAR or CLOB, fall to the default and become string fields
   * read with getString.
   */
  private static char getFieldType(int sqlType)
  {
    switch (sqlType)
    {
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
        return FieldFormat.INTEGER_FIELD;
      case Types.BIGINT:
        return FieldFormat.LONG_FIELD;
      case Types.REAL:
        return FieldFormat.FLOAT_FIELD;
      case Types.FLOAT:
      case Types.DOUBLE:
      case Types.DECIMAL:
      case Types.NUMERIC:
        return FieldFormat.DOUBLE_FIELD;
      case Types.BIT:
      case Types.BOOLEAN:
        return FieldFormat.BOOLEAN_FIELD;
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        return FieldFormat.DATE_FIELD;
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
      case Types.BLOB:
        return FieldFormat.DATA_FIELD;
      default:
        return FieldFormat.STRING_FIELD;
    }
  }

  private static Object getValue(ResultSet rs, int column, char fieldType) throws SQLException
  {
    Object value;
    switch (fieldType)
    {
      case FieldFormat.INTEGER_FIELD:
        value = rs.getInt(column);
        break;
      case FieldFormat.LONG_FIELD:
        value = rs.getLong(column);
        break;
      case FieldFormat.FLOAT_FIELD:
        value = rs.getFloat(column);
        break;
      case FieldFormat.DOUBLE_FIELD:
        value = rs.getDouble(column);
        break;
      case FieldFormat.BOOLEAN_FIELD:
        value = rs.getBoolean(column);
        break;
      case FieldFormat.DATE_FIELD:
        value = rs.getTimestamp(column);
        break;
      case FieldFormat.DATA_FIELD:
        byte[] bytes = rs.getBytes(column);
        value = bytes != null ? new Data(bytes) : null;
        break;
      default:
        value = rs.getString(column);
    }
    // Primitive getters return 0 or false for SQL NULL, so wasNull, checked right after the read,
    // turns those back into null; a NULL INTEGER cell gives getInt 0 but stores null.
    return rs.wasNull() ? null : value;
  }
}
