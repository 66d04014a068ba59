// Stands in for HA-JDBC 2.0 (net.sf.hajdbc, a database cluster), which no registry serves: only the
// members this project calls, doing the plain single-database work (every connection goes to one
// database of the cluster; the others are not kept as copies).
package net.sf.hajdbc;

import java.sql.SQLException;

/**
 * Brings a database that is being activated up to date from an active one. The cluster
 * configuration names each strategy by an id and its class, which needs a no-argument constructor.
 */
public interface SynchronizationStrategy
{
	<D> void synchronize(SynchronizationContext<D> context) throws SQLException;
}
