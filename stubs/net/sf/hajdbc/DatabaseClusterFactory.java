// Stands in for HA-JDBC 2.0 (net.sf.hajdbc, a database cluster), which no registry serves: only the
// members this project calls, doing the plain single-database work (every connection goes to one
// database of the cluster; the others are not kept as copies).
package net.sf.hajdbc;

import java.lang.management.ManagementFactory;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import net.sf.hajdbc.sql.DriverDatabaseCluster;
import net.sf.hajdbc.sql.DriverDatabaseClusterMBean;

/**
 * Loads each cluster once from its configuration file and registers its management interface on
 * the platform MBean server.
 */
public class DatabaseClusterFactory
{
	private static final Map<String, DriverDatabaseCluster> CLUSTERS = new HashMap<String, DriverDatabaseCluster>();
	
	/**
	 * The name the cluster of the given id is registered under.
	 */
	public static ObjectName getObjectName(String clusterId)
	{
		try
		{
			return new ObjectName(DatabaseCluster.class.getPackage().getName(), "cluster", ObjectName.quote(clusterId));
		}
		catch (MalformedObjectNameException ex)
		{
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * The cluster of the given id, read from the configuration file at the given URL when it is
	 * first asked for.
	 */
	public static synchronized DriverDatabaseCluster getCluster(String clusterId, String configUrl) throws SQLException
	{
		DriverDatabaseCluster cluster = CLUSTERS.get(clusterId);
		
		if (cluster == null)
		{
			if (configUrl == null)
			{
				throw new SQLException("No configuration given for database cluster '" + clusterId + "'");
			}
			
			cluster = new DriverDatabaseCluster(clusterId, configUrl);
			
			try
			{
				MBeanServer server = ManagementFactory.getPlatformMBeanServer();
				ObjectName name = getObjectName(clusterId);
				if (server.isRegistered(name))
				{
					server.unregisterMBean(name);
				}
				server.registerMBean(new StandardMBean(cluster, DriverDatabaseClusterMBean.class), name);
			}
			catch (Exception ex)
			{
				throw new SQLException("Error registering database cluster '" + clusterId + "': " + ex.getMessage(), ex);
			}
			
			CLUSTERS.put(clusterId, cluster);
		}
		
		return cluster;
	}
}
