// Stands in for HA-JDBC 2.0 (net.sf.hajdbc, a database cluster), which no registry serves: only the
// members this project calls, doing the plain single-database work (every connection goes to one
// database of the cluster; the others are not kept as copies).
package net.sf.hajdbc.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import net.sf.hajdbc.DatabaseClusterFactory;

/**
 * JDBC driver for URLs "jdbc:ha-jdbc:CLUSTER_ID". The connection property "config" gives the URL
 * of the cluster's configuration file; the connection is opened on the cluster's first active
 * database.
 */
public class Driver implements java.sql.Driver
{
	private static final String URL_PREFIX = "jdbc:ha-jdbc:";
	private static final String PROPERTY_CONFIG = "config";
	
	static
	{
		try
		{
			DriverManager.registerDriver(new Driver());
		}
		catch (SQLException ex)
		{
			throw new ExceptionInInitializerError(ex);
		}
	}
	
	@Override
	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(URL_PREFIX);
	}
	
	@Override
	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
		{
			return null;
		}
		
		// The caller gets the database's own plain connection, whereas HA-JDBC itself hands out a
		// proxy connection that sends each write to every active database.
		return cluster(url, info).connect(info);
	}
	
	/**
	 * Loads the URL's cluster (registering its management interface) if it was not loaded yet. No
	 * properties are described.
	 */
	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
	{
		if (acceptsURL(url))
		{
			cluster(url, info);
		}
		
		return new DriverPropertyInfo[0];
	}
	
	private static DriverDatabaseCluster cluster(String url, Properties info) throws SQLException
	{
		Object config = info != null ? info.get(PROPERTY_CONFIG) : null;
		return DatabaseClusterFactory.getCluster(url.substring(URL_PREFIX.length()), config != null ? config.toString() : null);
	}
	
	@Override
	public int getMajorVersion()
	{
		return 2;
	}
	
	@Override
	public int getMinorVersion()
	{
		return 0;
	}
	
	@Override
	public boolean jdbcCompliant()
	{
		return false;
	}
	
	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
