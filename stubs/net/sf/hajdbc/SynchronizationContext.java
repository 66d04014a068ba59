// Stands in for HA-JDBC 2.0 (net.sf.hajdbc, a database cluster), which no registry serves: only the
// members this project calls, doing the plain single-database work (every connection goes to one
// database of the cluster; the others are not kept as copies).
package net.sf.hajdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * What a synchronization strategy works with: the active database the data comes from, the
 * database being activated, and connections to them.
 *
 * @param <D> the kind of connection source of the databases
 */
public interface SynchronizationContext<D>
{
	Database<D> getSourceDatabase();
	
	Database<D> getTargetDatabase();
	
	/**
	 * A connection to the given database, opened once for the synchronization and closed after it.
	 */
	Connection getConnection(Database<D> database) throws SQLException;
}
