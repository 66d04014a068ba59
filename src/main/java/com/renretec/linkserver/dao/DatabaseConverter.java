/*
 * Command-line tool that copies the contents of one configured database into another. It starts a
 * factory on the old configuration, then a second one on the new configuration with schema
 * creation forced and the old event storages passed in. It then streams properties, data, events
 * and each event storage table row by row from the old session into the new factory's generic DAO,
 * and shuts both factories down.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.util.ClassPathHelper;
import com.renretec.linkserver.config.ConfigManager;
import com.renretec.linkserver.config.ServerConfig;
import com.renretec.linkserver.config.ServerRuntimeConfig;

import java.io.File;
import java.util.Collections;

import org.hibernate.CacheMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

public class DatabaseConverter
{
  /**
   * Number of rows requested from the JDBC driver per fetch while scrolling.
   */
  private static final int FETCH_SIZE = 100;

  public static void main(String[] args)
  {
    try
    {
      Log.start();
      // With fewer than two arguments, the usage line is printed and the JVM exits with status 0.
      if (args.length < 2)
      {
        System.out.println("Usage: db_converter old_configuration.xml new_configuration.xml");
        System.exit(0);
      }

      String oldConfigPath = args[0];
      String newConfigPath = args[1];
      
      new DatabaseConverter().run(oldConfigPath, newConfigPath);
    } catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public void run(String oldConfigPath, String newConfigPath) throws Exception
  {
    ServerRuntimeConfig runtimeConfig = new ServerRuntimeConfig();
    // The jars are loaded before either factory is built, so both can use their classes.
    ClassPathHelper.loadJars(new File(runtimeConfig.getHomeDirectory() + "lib/"));

    ServerConfig oldConfig = ConfigManager.load(oldConfigPath);
    ServerConfig newConfig = ConfigManager.load(newConfigPath);

    DaoFactory oldFactory = new DaoFactory(runtimeConfig, oldConfig);
    // Set after the constructor built the configuration but before start builds the session
    // factory, so the setting still takes effect.
    oldFactory.getConfiguration().setProperty("hibernate.show_sql", "false");
    oldFactory.start();

    DaoFactory newFactory = createNewDaoFactory(newConfig);

    // The new factory is given the old database's event storages instead of fetching its own.
    newFactory.start(oldFactory.getEventDao().fetchEventStorages());

    // Perform actual conversion of property and data objects in the database
    processObjects(oldFactory, newFactory, "ag_properties", true);
    processObjects(oldFactory, newFactory, "Data", false);
    processObjects(oldFactory, newFactory, "ag_events", true);

    // Each event storage has its own table, which is copied like the fixed tables above.
    for (EventStorage es : oldFactory.getEventDao().getStorages())
    {
      Log.DATABASE.info("Processing event storage: " + es);
      processObjects(oldFactory, newFactory, es.getTable(), true);
    }

    oldFactory.shutdown();
    newFactory.shutdown();
  }

  public DaoFactory createNewDaoFactory(ServerConfig newConfig)
  {
    ServerRuntimeConfig newRuntimeConfig = new ServerRuntimeConfig();
    // Forcing creation makes start build the schema in the target database instead of validating
    // it.
    newRuntimeConfig.setCommandLineCreateDatabase(true);
    DaoFactory newFactory = new DaoFactory(newRuntimeConfig, newConfig);
    newFactory.getConfiguration().setProperty("hibernate.show_sql", "false");
    return newFactory;
  }

  /**
   * Scrolls forward through every instance of the named entity, read-only and bypassing the cache,
   * and saves each one into the new database, one object per save call. Entity-named tables use
   * the save that takes the name, while Data uses the class-based save.
   */
  private void processObjects(DaoFactory oldFactory, DaoFactory newFactory, String name, boolean entity) throws DaoException
  {
    Session oldSession = oldFactory.currentSession();

    ScrollableResults objects = oldSession.createQuery("from " + name)
        .setReadOnly(true)
        .setFetchSize(FETCH_SIZE)
        .setCacheable(false)
        .setCacheMode(CacheMode.IGNORE)
        .scroll(ScrollMode.FORWARD_ONLY);
    int readCount = 0;

    while (objects.next())
    {
      Object cur = objects.get(0);
      Log.DATABASE.info("Processing object: " + cur + " (" + cur.getClass().getSimpleName() + ")" + (entity ? " in " + name : ""));
      if (entity)
      {
        newFactory.getGenericDao().save(name, Collections.singletonList(cur));
      }
      else
      {
        newFactory.getGenericDao().save(Collections.singletonList(cur));
      }
      // Evicting each copied object, and flushing and clearing the session at rows 100, 200 and so
      // on, keeps the old session from holding the whole table.
      oldSession.evict(cur);
      readCount++;
      if (readCount % 100 == 0)
      {
        oldSession.flush();
        oldSession.clear();
      }
    }
    // Closing the old thread session here means the next processObjects call starts a fresh one.
    oldFactory.closeSession();
  }
}
