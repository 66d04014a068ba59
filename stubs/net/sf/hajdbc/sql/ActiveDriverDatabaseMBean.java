// Stands in for HA-JDBC 2.0 (net.sf.hajdbc, a database cluster), which no registry serves: only the
// members this project calls, doing the plain single-database work (every connection goes to one
// database of the cluster; the others are not kept as copies).
package net.sf.hajdbc.sql;

/**
 * Management view of a database of a cluster, read-only while the database is active.
 */
public interface ActiveDriverDatabaseMBean
{
	String getUrl();
	
	int getWeight();
	
	/**
	 * Whether the database runs on this machine.
	 */
	boolean isLocal();
}
