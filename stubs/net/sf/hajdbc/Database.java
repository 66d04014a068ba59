// Stands in for HA-JDBC 2.0 (net.sf.hajdbc, a database cluster), which no registry serves: only the
// members this project calls, doing the plain single-database work (every connection goes to one
// database of the cluster; the others are not kept as copies).
package net.sf.hajdbc;

/**
 * One database of a cluster.
 *
 * @param <D> the kind of connection source of the database
 */
public interface Database<D>
{
	/**
	 * The database's id, unique in its cluster.
	 */
	String getId();
}
