// Stands in for HA-JDBC 2.0 (net.sf.hajdbc, a database cluster), which no registry serves: only the
// members this project calls, doing the plain single-database work (every connection goes to one
// database of the cluster; the others are not kept as copies).
package net.sf.hajdbc.sql;

import java.util.Set;

/**
 * Management interface of a cluster of JDBC-driver databases, registered on the platform MBean
 * server under DatabaseClusterFactory.getObjectName(clusterId). Changes to the database list are
 * written back to the cluster's configuration file.
 */
public interface DriverDatabaseClusterMBean
{
	/**
	 * Ids of the active databases, in configuration order.
	 */
	Set<String> getActiveDatabases();
	
	/**
	 * Ids of the inactive databases, in configuration order.
	 */
	Set<String> getInactiveDatabases();
	
	/**
	 * The database of the given id; an inactive one is also an InactiveDriverDatabaseMBean.
	 * 
	 * @throws IllegalArgumentException
	 *           for an unknown id
	 */
	ActiveDriverDatabaseMBean getDatabase(String id);
	
	/**
	 * Adds an inactive database.
	 * 
	 * @throws IllegalArgumentException
	 *           if the id is taken
	 */
	void add(String id, String driver, String url);
	
	/**
	 * Removes an inactive database.
	 * 
	 * @throws IllegalStateException
	 *           if the database is active
	 */
	void remove(String id);
	
	/**
	 * Synchronizes an inactive database from the first active one with the strategy of the given
	 * id, then makes it active.
	 */
	void activate(String id, String strategyId);
	
	/**
	 * Makes an active database inactive.
	 */
	void deactivate(String id);
}
