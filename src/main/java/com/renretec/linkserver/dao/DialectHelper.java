/*
 * Resolves the SQL dialect named in the server configuration to a Hibernate Dialect instance:
 * createDialectName turns the configured value into a full class name, and createDialect hands
 * that name to Hibernate's dialect lookup through a Properties object.
 */
package com.renretec.linkserver.dao;

import com.renretec.linkserver.config.ServerConfig;

import java.util.Properties;

import org.hibernate.cfg.Environment;
import org.hibernate.dialect.Dialect;

/**
 * Turns the SQL dialect of the server configuration into a Hibernate dialect. The configuration
 * holds the short class name of a dialect in org.hibernate.dialect (e.g. "DerbyTenSevenDialect")
 * or, for a dialect of another package, its full class name.
 */
public class DialectHelper
{
  public static String createDialectName(ServerConfig config)
  {
    String dialect = config.getDatabaseSqlDialect();
    // Only the absence of a dot marks a short name; any dotted value is used unchanged.
    return dialect.indexOf('.') == -1 ? DaoFactory.HIBERNATE_NATIVE_SQL_DIALECT_PREFIX + dialect : dialect;
  }

  /**
   * An unknown dialect class throws HibernateException.
   */
  public static Dialect createDialect(ServerConfig config)
  {
    Properties properties = new Properties();
    properties.setProperty(Environment.DIALECT, createDialectName(config));
    return Dialect.getDialect(properties);
  }
}
