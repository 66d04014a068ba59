// Stands in for HA-JDBC 2.0 (net.sf.hajdbc, a database cluster), which no registry serves: only the
// members this project calls, doing the plain single-database work (every connection goes to one
// database of the cluster; the others are not kept as copies).
package net.sf.hajdbc.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import net.sf.hajdbc.Database;

/**
 * A database of a cluster reached through its own JDBC driver and URL.
 */
public class DriverDatabase implements Database<java.sql.Driver>, InactiveDriverDatabaseMBean
{
	private final String id;
	private volatile String driver;
	private volatile String url;
	private volatile String user;
	private volatile String password;
	private volatile int weight = 1;
	private volatile boolean local;
	
	public DriverDatabase(String id)
	{
		this.id = id;
	}
	
	@Override
	public String getId()
	{
		return id;
	}
	
	public String getDriver()
	{
		return driver;
	}
	
	public void setDriver(String driver)
	{
		this.driver = driver;
	}
	
	@Override
	public String getUrl()
	{
		return url;
	}
	
	@Override
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getUser()
	{
		return user;
	}
	
	@Override
	public void setUser(String user)
	{
		this.user = user;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	@Override
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	@Override
	public int getWeight()
	{
		return weight;
	}
	
	@Override
	public void setWeight(int weight)
	{
		this.weight = weight;
	}
	
	@Override
	public boolean isLocal()
	{
		return local;
	}
	
	@Override
	public void setLocal(boolean local)
	{
		this.local = local;
	}
	
	/**
	 * Opens a connection with the database's own driver. The database's user and password are
	 * used; when it has none, those of the given connection properties.
	 */
	public Connection connect(Properties info) throws SQLException
	{
		if (driver != null && driver.length() > 0)
		{
			try
			{
				Class.forName(driver);
			}
			catch (ClassNotFoundException ex)
			{
				throw new SQLException("JDBC driver of database '" + id + "' not found: " + driver, ex);
			}
		}
		
		Properties props = new Properties();
		String u = user != null ? user : info != null ? info.getProperty("user") : null;
		String p = password != null ? password : info != null ? info.getProperty("password") : null;
		if (u != null)
		{
			props.setProperty("user", u);
		}
		if (p != null)
		{
			props.setProperty("password", p);
		}
		
		return DriverManager.getConnection(url, props);
	}
	
	@Override
	public String toString()
	{
		return id;
	}
}
