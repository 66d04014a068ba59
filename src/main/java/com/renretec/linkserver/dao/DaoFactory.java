/*
 * Builds the Hibernate configuration from the server settings, an optional properties file and a
 * mapping file in the home directory, then owns the session factory and one open session per
 * thread. The constructor sets database-related system properties and builds the configuration.
 * start then builds the session factory, creates or validates and updates the schema, processes
 * event storages and applies command-line password changes. The DAO objects are handed this
 * factory and reach the database through currentSession, closeSession and getConnectionProvider,
 * so start or buildSessionFactory must run before any of them is used.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.ServerConfig;
import com.renretec.linkserver.config.ServerRuntimeConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.hajdbc.sql.Driver;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.ImprovedNamingStrategy;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.spi.JdbcConnectionAccess;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.service.ServiceRegistryBuilder;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

/**
 * Hibernate configuration class
 */
public class DaoFactory
{
  public static final int MAX_TABLE_NAME_LENGTH = 24;

  public static final String HIBERNATE_PROPERTIES_FILENAME = "hibernate.properties";
  public static final String HIBERNATE_MAPPINGS_FILENAME = "database.hbm.xml";
  public static final String HIBERNATE_NATIVE_SQL_DIALECT_PREFIX = "org.hibernate.dialect.";
  public static final String COMMENT_START = "#";

  private final ServerRuntimeConfig runtimeConfig;
  private final ServerConfig config;
  private final Configuration configuration;

  /**
   * Null until the first buildSessionFactory call, which is what isStarted tests; each later call
   * replaces it.
   */
  private SessionFactoryImpl sessionFactory;
  /**
   * Holds the session opened by currentSession for each thread; a fresh holder is created with
   * every session factory, so sessions from an earlier factory are no longer found.
   */
  private ThreadLocal<Session> session;

  /**
   * Field initializers run before the constructor body, so each DAO receives this factory while
   * its configuration is still unset.
   */
  private final EventDao eventDao = new EventDao(this);
  private final PropertyDao propertyDao = new PropertyDao(this);
  private final DataDao dataDao = new DataDao(this);
  private final ClusterDao clusterDao = new ClusterDao(this);
  private final HibernateDao genericDao = new HibernateDao(this);

  public DaoFactory(ServerRuntimeConfig runtimeConfig, ServerConfig config)
  {
    this.runtimeConfig = runtimeConfig;
    this.config = config;
    Log.DATABASE.debug("Starting hibernate persistence layer configuration");
    // These JVM-wide settings are set before the configuration and session factory exist; Derby's
    // deadlockTimeout is in seconds, and a waitTimeout of -1 makes lock waits unbounded.
    System.setProperty("net.sf.ehcache.use.classic.lru", "true");
    System.setProperty("derby.locks.deadlockTimeout", "300");
    System.setProperty("derby.locks.waitTimeout", "-1");
    // The embedded database's relative URL names a folder of the home directory.
    System.setProperty("derby.system.home", runtimeConfig.getHomeDirectory());
    configuration = createConfiguration();
  }

  public Configuration createConfiguration()
  {
    // The home directory is concatenated directly, so it must end with a path separator.
    String propertiesFilePath = runtimeConfig.getHomeDirectory() + HIBERNATE_PROPERTIES_FILENAME;
    Configuration configuration = createConfiguration(config, runtimeConfig, propertiesFilePath);
    // Unlike the properties file, the mapping file is not checked for existence before it is
    // added.
    configuration.addFile(runtimeConfig.getHomeDirectory() + HIBERNATE_MAPPINGS_FILENAME);

    return configuration;
  }

  /**
   * Settings are applied in order and a later one replaces an earlier one with the same key:
   * connection, dialect, tuning and pool values come first, and entries from the properties file,
   * loaded last, override any of them.
   */
  private static Configuration createConfiguration(ServerConfig config, ServerRuntimeConfig runtimeConfig, String propertiesFilePath)
  {
    Configuration configuration = new Configuration();

    configuration.setNamingStrategy(ImprovedNamingStrategy.INSTANCE);

    // Configuring database connection
    if (config.isDatabaseCluster())
    {
      // In cluster mode the URL names HA-JDBC cluster 1, and the driver is the HA-JDBC one; the
      // cluster file is given separately in hibernate.connection.config.
      configuration.setProperty("hibernate.connection.url", "jdbc:ha-jdbc:1");
      configuration.setProperty("hibernate.connection.driver_class", Driver.class.getName());
    }
    else
    {
      configuration.setProperty("hibernate.connection.url", config.getDatabaseUrl());
      configuration.setProperty("hibernate.connection.driver_class", config.getDatabaseDriver());
    }
    // Username and password are set in both modes.
    configuration.setProperty("hibernate.connection.username", config.getDatabaseUsername());
    configuration.setProperty("hibernate.connection.password", config.getDatabasePassword());

    // Setting the right dialect
    configuration.setProperty("hibernate.dialect", DialectHelper.createDialectName(config));

    configuration.setProperty("hibernate.show_sql", "true");

    // Additional settings
    configuration.setProperty("hibernate.jdbc.batch_size", String.valueOf(config.getDatabaseBatchSize()));
    configuration.setProperty("hibernate.bytecode.use_reflection_optimizer", "true");
    configuration.setProperty("hibernate.cache.provider_class", "net.sf.ehcache.hibernate.EhCacheProvider");
    configuration.setProperty("hibernate.connection.autoReconnect", "true");
    configuration.setProperty("hibernate.connection.autoReconnectForPools", "true");
    configuration.setProperty("hibernate.connection.is-connection-validation-required", "true");
    // Set whatever the cluster flag is; it points to the HA-JDBC cluster file.
    configuration.setProperty("hibernate.connection.config", ClusterHelper.getHaJdbcConfigFileUrl(runtimeConfig));

    if (!config.isDatabaseDisablePooling())
    {
      String minConnections = String.valueOf(config.getDatabaseMinimumPoolSize());
      String maxConnections = String.valueOf(config.getDatabaseMaximumPoolSize());
      configuration.setProperty("hibernate.c3p0", "true");
      configuration.setProperty("hibernate.c3p0.minPoolSize", minConnections);
      configuration.setProperty("hibernate.c3p0.maxPoolSize", maxConnections);
      // The pool starts at its minimum size.
      configuration.setProperty("hibernate.c3p0.initialPoolSize", minConnections);
      // A value of 0 turns off c3p0 statement caching.
      configuration.setProperty("hibernate.c3p0.maxStatements", "0");
      // Helper threads grow by one per 500 pooled connections: a maximum pool of 100 gives 3 + 0 =
      // 3, and one of 1200 gives 3 + 2 = 5.
      configuration.setProperty("hibernate.c3p0.numHelperThreads", String.valueOf(3 + config.getDatabaseMaximumPoolSize() / 500));
      configuration.setProperty("hibernate.c3p0.checkoutTimeout", String.valueOf(config.getDatabaseCheckoutTimeout()));
    }

    // Loading additional properties from file
    if (propertiesFilePath != null)
    {
      try
      {
        File propertiesFile = new File(propertiesFilePath);

        // A missing file is not an error; a file that fails to load is logged, and the
        // configuration is returned without its entries.
        if (propertiesFile.exists())
        {
          Properties properties = new Properties();
          properties.load(new FileInputStream(propertiesFile));
          configuration.addProperties(properties);
        }
      } catch (Exception ex)
      {
        Log.DATABASE.error("Error loading additional hibernate properties", ex);
      }
    }

    return configuration;
  }

  public void start() throws DaoException
  {
    start(null);
  }

  /**
   * Steps run in this order: session factory, schema creation or validation, an update if one was
   * requested or validation failed, event storages, then password changes. A null list makes the
   * event DAO fetch the storages itself. Any failure, including a DaoException, is wrapped in a
   * new DaoException with a localized prefix.
   */
  public void start(List<EventStorage> eventStorages) throws DaoException
  {
    Log.DATABASE.info(Lsres.get().getString("srvStInitalizingDb"));
    Server.setStartupStatus(Lsres.get().getString("srvStInitalizingDb"));

    try
    {
      buildSessionFactory();
      boolean schemaOk = true;
      if (schemaCreationRequired())
      {
        // A newly created schema is not validated; schemaOk stays true, so an update follows only
        // if it was requested.
        createSchema();
      }
      else
      {
        schemaOk = validateSchema();
        if (!schemaOk)
        {
          Log.DATABASE.info("Schema validation failed");
       }
      }

      // A failed validation forces an update even without the update flag or upgrade mode.
      if (schemaUpdateRequired() || !schemaOk)
      {
        updateSchema();
      }

      getEventDao().processEventStorages(eventStorages != null ? eventStorages : getEventDao().fetchEventStorages());
      processPasswordChanges();

      // Reached only when every step succeeded; clearing the flags means a later start on the same
      // runtime config neither recreates nor force-updates the schema.
      runtimeConfig.setCommandLineCreateDatabase(false);
      runtimeConfig.setCommandLineUpdateDatabase(false);

    } catch (Exception ex)
    {
      throw new DaoException(Lsres.get().getString("daoErrStartingPersistenceLayer") + ex.getMessage(), ex);
    }
  }

  /**
   * For each username in the command-line map, loads that user's childInfo table, sets the
   * password field of its record and saves it back. An empty map does nothing. The first failure
   * stops the loop, and its message names the username.
   */
  private void processPasswordChanges() throws DaoException
  {
    Map changes = runtimeConfig.getCommandLinePasswordChangesList();
    Iterator iter = changes.keySet().iterator();

    while (iter.hasNext())
    {
      String username = (String) iter.next();

      try
      {
        String password = (String) changes.get(username);
        Log.CORE.debug("Changing password for account '" + username + "'");
        EntityReference key = new EntityReference(ContextUtils.userContextPath(username), "childInfo");
        DataTable userInfo = getPropertyDao().getDataTable(key);
        userInfo.rec().setValue("password", password);
        getPropertyDao().saveDataTable(key, userInfo);
      } catch (Exception ex)
      {
        throw new DaoException(MessageFormat.format(Lsres.get().getString("daoErrChangingPassword"), username) + ex.getMessage(), ex);
      }
    }

  }

  /**
   * Any validation or connection error returns false instead of throwing, which makes start run an
   * update. Only a failure to release the connection escapes, as a DaoException thrown from the
   * finally block.
   */
  private boolean validateSchema() throws DaoException
  {
    JdbcConnectionAccess provider = null;
    Connection connection = null;
    try
    {
      final Dialect dialect = createDialect();
      provider = getConnectionProvider();
      connection = provider.obtainConnection();
      DatabaseMetadata databaseMetadata = new DatabaseMetadata(connection, dialect);
      configuration.validateSchema(dialect, databaseMetadata);
      return true;
    }
    catch (Exception ex)
    {
      return false;
    }
    finally
    {
      try
      {
        // Release only when a connection was actually obtained.
        if (provider != null && connection != null)
        {
          provider.releaseConnection(connection);
        }
      }
      catch (SQLException ex)
      {
        throw new DaoException(ex);
      }
    }
  }

  public Dialect createDialect()
  {
    return DialectHelper.createDialect(config);
  }

  /**
   * Each line of the optional update file becomes one extra command, blank lines included, and is
   * passed to SchemaHelper along with the schema update tool and the current session's connection
   * provider. DaoExceptions pass through unchanged; other failures are wrapped with a localized
   * prefix.
   */
  private void updateSchema() throws DaoException
  {
    try
    {
      String updateFileName = runtimeConfig.getCommandLineDatabaseSchemaUpdateFilename();
      Log.DATABASE.info("Updating database schema" + (updateFileName != null ? " using file '" + updateFileName + "'" : ""));
      Server.setStartupStatus(Lsres.get().getString("srvStUpdatingSchema"));
      List<String> additionalCommands = new LinkedList<String>();
      if (updateFileName != null)
      {
         BufferedReader br = new BufferedReader(new FileReader(updateFileName));
         String sql;
         while((sql = br.readLine()) != null)
         {
           additionalCommands.add(sql);
         }
         br.close();
      }

      SchemaHelper.updateSchema(new SchemaUpdate(sessionFactory.getServiceRegistry(), configuration), getConnectionProvider(), additionalCommands);
    } catch (DaoException ex)
    {
      throw ex;
    } catch (Exception ex)
    {
      throw new DaoException(Lsres.get().getString("daoErrUpdatingDatabaseSchema") + ex.getMessage(), ex);
    }
  }

  protected boolean schemaUpdateRequired()
  {
    return runtimeConfig.isCommandLineUpdateDatabase() || runtimeConfig.isUpgradeMode();
  }

  /**
   * In start, creation takes precedence over validation: when this is true, validation is skipped.
   */
  protected boolean schemaCreationRequired()
  {
    return runtimeConfig.isCommandLineCreateDatabase() || runtimeConfig.isFirstLaunch();
  }

  private void createSchema() throws DaoException
  {
    Log.DATABASE.info(Lsres.get().getString("srvStCreatingSchema"));
    Server.setStartupStatus(Lsres.get().getString("srvStCreatingSchema"));
    createDatabaseSchema();
  }

  /**
   * Closes any previous factory before building a new one from the current configuration, so
   * sessions from the old factory become unusable; every call also replaces the per-thread session
   * holder. Any failure is logged as fatal and rethrown as a DaoException.
   */
  public void buildSessionFactory() throws DaoException
  {
    long startTime = System.currentTimeMillis();

    try
    {
      if (sessionFactory != null)
      {
        sessionFactory.close();
      }
      
      // Building a session factory
      ServiceRegistryBuilder builder = new ServiceRegistryBuilder();
      builder.applySettings(configuration.getProperties());
      
      sessionFactory = (SessionFactoryImpl)configuration.buildSessionFactory(builder.buildServiceRegistry());
      
      // Replace the factory's class metadata map with a mutable copy
      Field f = sessionFactory.getClass().getDeclaredField("classMetadata");
      f.setAccessible(true);
      f.set(sessionFactory, new HashMap(sessionFactory.getAllClassMetadata()));
      
      sessionFactory.getStatistics().setStatisticsEnabled(true);
      session = new ThreadLocal<Session>();
    } catch (Exception ex)
    {
      Log.DATABASE.fatal("Session factory rebuild error", ex);
      throw new DaoException(ex.getMessage(), ex);
    }

    Log.DATABASE.info("Rebuilt session factory in " + (System.currentTimeMillis() - startTime) + " ms");
  }

  public SessionFactoryImpl getSessionFactory()
  {
    return sessionFactory;
  }

  /**
   * Synchronized so two callers cannot both see the entity as missing and add it twice. A new
   * entity is added to the configuration and pushed into the running session factory; an existing
   * one only triggers a log line. When requested, the schema update runs in either case, using the
   * class passed in.
   */
  public synchronized void addMapping(PersistentClass pc, boolean updateSchema) throws DaoException
  {
    long startTime = System.currentTimeMillis();
    PersistentClass existing = configuration.createMappings().getClass(pc.getEntityName());
    if (existing == null)
    {
      configuration.createMappings().addClass(pc);
      SessionHelper.updateSessionFactory(this, pc);
    } else
    {
      Log.DATABASE.info("Mapping already exists, updates will be applied after server restart: " + pc.getEntityName());
    }

    if (updateSchema)
    {
      SchemaHelper.updateSchema(createDialect(), getConnectionProvider(), getConfiguration(), pc);
    }

    Log.DATABASE.debug("Added new database mapping '" + pc.getEntityName() + "' in " + (System.currentTimeMillis() - startTime) + " ms");
  }

  /**
   * Opens one session per thread on first use and returns that same session until closeSession;
   * requires buildSessionFactory to have run, since the holder is null before then.
   */
  public synchronized Session currentSession() throws HibernateException
  {
    Session s = session.get();
    if (s == null)
    {
      s = sessionFactory.openSession();
      session.set(s);
    }
    return s;
  }

  /**
   * Clears the thread's slot before closing, so the next currentSession opens a new session even
   * if close throws.
   */
  public void closeSession() throws HibernateException
  {
    Session s = session.get();
    session.set(null);
    if (s != null)
    {
      s.close();
    }
  }

  /**
   * The arguments are script, export, justDrop and justCreate: DDL is printed and executed, and
   * only create statements run, with no drops.
   */
  public void createDatabaseSchema() throws DaoException
  {
    try
    {
      SchemaExport se = new SchemaExport(sessionFactory.getServiceRegistry(), configuration);
      se.execute(true, true, false, true);

      // SchemaExport collects failures of individual statements instead of throwing, so they are
      // only logged as warnings and a partial creation does not fail start.
      for (Object o : se.getExceptions())
      {
        Exception ex = (Exception)o;
        Log.DATABASE.warn("Error occurred during database schema creation", ex);
      }
    } catch (Exception ex)
    {
      throw new DaoException(Lsres.get().getString("daoSchemaCreationFailed") + ex.getMessage(), ex);
    }
  }

  public synchronized void shutdown() throws DaoException
  {
    Log.DATABASE.info("Stopping database service");

    try
    {
      sessionFactory.close();
    } catch (Exception ex)
    {
      throw new DaoException(Lsres.get().getString("daoErrStoppingPersistenceLayer") + ex.getMessage(), ex);
    }
  }

  /**
   * Opens the thread's session if none exists and borrows its JDBC access; callers obtain and
   * release connections through it.
   */
  public JdbcConnectionAccess getConnectionProvider()
  {
    SessionImplementor si = ((SessionImplementor)currentSession());
    return si.getJdbcConnectionAccess();
  }

  /**
   * True once a session factory has been built, even if the remaining steps of start failed
   * afterwards.
   */
  public boolean isStarted()
  {
    return sessionFactory != null;
  }

  public Configuration getConfiguration()
  {
    return configuration;
  }

  public EventDao getEventDao()
  {
    return eventDao;
  }

  public PropertyDao getPropertyDao()
  {
    return propertyDao;
  }

  public DataDao getDataDao()
  {
    return dataDao;
  }

  public ClusterDao getClusterDao()
  {
    return clusterDao;
  }
  
  public HibernateDao getGenericDao() 
  {
    return genericDao;
  }
}
