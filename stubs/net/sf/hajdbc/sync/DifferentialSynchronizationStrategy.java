// Stands in for HA-JDBC 2.0 (net.sf.hajdbc, a database cluster), which no registry serves: only the
// members this project calls, doing the plain single-database work (every connection goes to one
// database of the cluster; the others are not kept as copies).
package net.sf.hajdbc.sync;

import java.sql.SQLException;

import net.sf.hajdbc.SynchronizationContext;
import net.sf.hajdbc.SynchronizationStrategy;

import org.apache.log4j.Logger;

/**
 * Differential synchronization of a database being activated (only the changed rows). In this
 * stand-in every connection is served by one database, the first active one, so the others hold no
 * copy to refresh and no data is copied; subclasses still do their own preparation (such as the
 * schema) before calling this.
 */
public class DifferentialSynchronizationStrategy implements SynchronizationStrategy
{
	@Override
	public <D> void synchronize(SynchronizationContext<D> context) throws SQLException
	{
		// HA-JDBC's own differential strategy compares the rows of each table by primary key, then
		// inserts, updates or deletes target rows to match the source.
		Logger.getLogger(DifferentialSynchronizationStrategy.class).info("No data copied to database '" + context.getTargetDatabase().getId() + "': connections are served by database '" + context.getSourceDatabase().getId() + "' alone");
	}
}
