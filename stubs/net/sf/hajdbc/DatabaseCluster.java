// Stands in for HA-JDBC 2.0 (net.sf.hajdbc, a database cluster), which no registry serves: only the
// members this project calls, doing the plain single-database work (every connection goes to one
// database of the cluster; the others are not kept as copies).
package net.sf.hajdbc;

/**
 * A cluster of databases reached through one JDBC URL. The project names this type only to find
 * the package whose log it redirects.
 *
 * @param <D> the kind of connection source of the cluster's databases
 */
public interface DatabaseCluster<D>
{
}
