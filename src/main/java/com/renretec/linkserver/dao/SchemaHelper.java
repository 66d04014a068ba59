/*
 * Generates DDL with Hibernate's schema tools and runs it through its own execute on a connection
 * taken from the given access. The first updateSchema reads the configuration and dialect out of a
 * SchemaUpdate by reflection and applies the whole configuration plus extra commands. The second
 * updateSchema and removeSchema deal with the table of one persistent class, comparing it against
 * database metadata read on the same connection. Every method obtains the connection first and
 * releases it in a finally block.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.Log;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.spi.JdbcConnectionAccess;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Table;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.hibernate.tool.hbm2ddl.TableMetadata;

/**
 * Brings the database schema in line with the mappings, always on a connection of the given
 * access, so that it also works on a database other than the one of the session factory (a
 * cluster member being synchronized). A statement that fails is logged and the others still run,
 * so one bad statement does not keep the rest of the schema from being updated.
 */
public class SchemaHelper
{
  /**
   * Creates the tables, columns and indexes of the whole configuration that the database lacks,
   * then runs the additional commands (may be null) one by one. Blank commands and those starting
   * with DaoFactory.COMMENT_START are skipped. The configuration and dialect are those of the
   * SchemaUpdate; its own connection settings are not used.
   */
  public static void updateSchema(SchemaUpdate schemaUpdate, JdbcConnectionAccess access, List<String> additionalCommands) throws DaoException
  {
    // Both are private fields of SchemaUpdate, read by reflection through getField.
    Configuration configuration = (Configuration) getField(schemaUpdate, "configuration");
    Dialect dialect = (Dialect) getField(schemaUpdate, "dialect");

    Connection connection = null;
    try
    {
      connection = access.obtainConnection();

      DatabaseMetadata metadata = new DatabaseMetadata(connection, dialect, configuration);
      // Copied into a LinkedList because Arrays.asList is fixed-size and the additional commands
      // are appended after the generated script.
      List<String> commands = new LinkedList<String>(Arrays.asList(configuration.generateSchemaUpdateScript(dialect, metadata)));

      if (additionalCommands != null)
      {
        for (String command : additionalCommands)
        {
          // The blank and comment checks use the trimmed text, but the command is added as given.
          if (command.trim().length() > 0 && !command.trim().startsWith(DaoFactory.COMMENT_START))
          {
            commands.add(command);
          }
        }
      }

      execute(connection, commands);
    }
    catch (Exception ex)
    {
      // Statement failures never reach here, since execute logs them; this catches failures
      // obtaining the connection, reading metadata or generating the script.
      throw new DaoException(ex.getMessage(), ex);
    }
    finally
    {
      // Releases the connection whether or not the update succeeded.
      release(access, connection);
    }
  }

  /**
   * Creates the table of the class with its indexes, or, if the table exists, adds the columns and
   * indexes it lacks.
   */
  public static void updateSchema(Dialect dialect, JdbcConnectionAccess access, Configuration configuration, PersistentClass pc) throws DaoException
  {
    Table table = pc.getTable();
    // Used when the table itself names no catalog or schema.
    String defaultCatalog = configuration.getProperty(Environment.DEFAULT_CATALOG);
    String defaultSchema = configuration.getProperty(Environment.DEFAULT_SCHEMA);

    Connection connection = null;
    try
    {
      connection = access.obtainConnection();

      Mapping mapping = configuration.buildMapping();
      DatabaseMetadata metadata = new DatabaseMetadata(connection, dialect, configuration);
      TableMetadata tableMetadata = getTableMetadata(metadata, table, defaultCatalog, defaultSchema);

      List<String> commands = new LinkedList<String>();

      // No metadata means the table does not exist, so one CREATE statement is issued; otherwise
      // only ALTER statements for the columns it lacks.
      if (tableMetadata == null)
      {
        commands.add(table.sqlCreateString(dialect, mapping, defaultCatalog, defaultSchema));
      }
      else
      {
        Iterator alterStrings = table.sqlAlterStrings(dialect, mapping, tableMetadata, defaultCatalog, defaultSchema);
        while (alterStrings.hasNext())
        {
          commands.add((String) alterStrings.next());
        }
      }

      Iterator indexes = table.getIndexIterator();
      while (indexes.hasNext())
      {
        Index index = (Index) indexes.next();
        // For a new table every index is created; for an existing one only those whose names the
        // database does not know.
        if (tableMetadata == null || tableMetadata.getIndexMetadata(index.getName()) == null)
        {
          commands.add(index.sqlCreateString(dialect, mapping, defaultCatalog, defaultSchema));
        }
      }

      execute(connection, commands);
    }
    catch (Exception ex)
    {
      throw new DaoException(ex.getMessage(), ex);
    }
    finally
    {
      release(access, connection);
    }
  }

  /**
   * Drops the table of the class if it exists. A null class (a storage that was never mapped) has
   * nothing to drop.
   */
  public static void removeSchema(Dialect dialect, JdbcConnectionAccess access, Configuration configuration, PersistentClass pc) throws DaoException
  {
    if (pc == null)
    {
      return;
    }

    Table table = pc.getTable();
    String defaultCatalog = configuration.getProperty(Environment.DEFAULT_CATALOG);
    String defaultSchema = configuration.getProperty(Environment.DEFAULT_SCHEMA);

    Connection connection = null;
    try
    {
      connection = access.obtainConnection();

      DatabaseMetadata metadata = new DatabaseMetadata(connection, dialect, configuration);

      // The DROP is issued only for a table the database reports, so removing a missing table does
      // nothing.
      if (getTableMetadata(metadata, table, defaultCatalog, defaultSchema) != null)
      {
        execute(connection, Arrays.asList(table.sqlDropString(dialect, defaultCatalog, defaultSchema)));
      }
    }
    catch (Exception ex)
    {
      throw new DaoException(ex.getMessage(), ex);
    }
    finally
    {
      release(access, connection);
    }
  }

  private static TableMetadata getTableMetadata(DatabaseMetadata metadata, Table table, String defaultCatalog, String defaultSchema)
  {
    // The table's own schema and catalog take precedence over the configured defaults, and a
    // quoted name is looked up as quoted.
    return metadata.getTableMetadata(table.getName(), table.getSchema() != null ? table.getSchema() : defaultSchema, table.getCatalog() != null ? table.getCatalog() : defaultCatalog, table.isQuoted());
  }

  /**
   * Each statement is committed on its own.
   */
  private static void execute(Connection connection, List<String> commands) throws SQLException
  {
    // The connection's auto-commit setting is saved and restored in the finally below, since the
    // connection goes back to the access afterwards.
    boolean autoCommit = connection.getAutoCommit();
    // With auto-commit on, a failing statement cannot undo those before it.
    connection.setAutoCommit(true);
    try
    {
      Statement statement = connection.createStatement();
      try
      {
        for (String command : commands)
        {
          Log.DATABASE.debug("Updating schema: " + command);
          try
          {
            statement.executeUpdate(command);
          }
          catch (SQLException ex)
          {
            // Logged and skipped; the loop goes on with the next command and no caller sees the
            // failure.
            Log.DATABASE.error("Schema update statement failed: " + command, ex);
          }
        }
      }
      finally
      {
        // One statement object serves all commands and is closed even when the loop ends by a
        // runtime exception.
        statement.close();
      }
    }
    finally
    {
      connection.setAutoCommit(autoCommit);
    }
  }

  /**
   * The connection is null when obtainConnection itself failed, and then there is nothing to
   * release.
   */
  private static void release(JdbcConnectionAccess access, Connection connection) throws DaoException
  {
    if (connection != null)
    {
      try
      {
        access.releaseConnection(connection);
      }
      catch (SQLException ex)
      {
        throw new DaoException(ex);
      }
    }
  }

  private static Object getField(SchemaUpdate schemaUpdate, String name) throws DaoException
  {
    try
    {
      // getDeclaredField looks only at SchemaUpdate itself, not its superclasses, and
      // setAccessible opens the private field.
      Field field = SchemaUpdate.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(schemaUpdate);
    }
    catch (Exception ex)
    {
      // A missing or unreadable field becomes a DaoException carrying the reflection error.
      throw new DaoException(ex.getMessage(), ex);
    }
  }
}
