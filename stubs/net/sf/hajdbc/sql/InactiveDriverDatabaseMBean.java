// Stands in for HA-JDBC 2.0 (net.sf.hajdbc, a database cluster), which no registry serves: only the
// members this project calls, doing the plain single-database work (every connection goes to one
// database of the cluster; the others are not kept as copies).
package net.sf.hajdbc.sql;

/**
 * Management view of an inactive database of a cluster, whose settings may be changed before it
 * is activated.
 */
public interface InactiveDriverDatabaseMBean extends ActiveDriverDatabaseMBean
{
	void setUrl(String url);
	
	void setWeight(int weight);
	
	void setLocal(boolean local);
	
	void setUser(String user);
	
	void setPassword(String password);
}
