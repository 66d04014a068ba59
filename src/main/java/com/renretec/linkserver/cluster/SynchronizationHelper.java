/*
 * Brings the schema of the target database in an HA-JDBC synchronization up to date with the
 * server's Hibernate mappings: first the static schema, then one table mapping for each stored
 * event storage. All schema work runs on connections taken from the synchronization context for
 * the target database. Any failure is logged and swallowed, so the calling strategy goes on to
 * copy data anyway.
 */
package com.renretec.linkserver.cluster;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.dao.DaoException;
import com.renretec.linkserver.dao.DaoFactory;
import com.renretec.linkserver.dao.EventDao;
import com.renretec.linkserver.dao.EventStorage;
import com.renretec.linkserver.dao.SchemaHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import net.sf.hajdbc.SynchronizationContext;

import org.hibernate.cfg.Configuration;
import org.hibernate.engine.jdbc.spi.JdbcConnectionAccess;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

class SynchronizationHelper
{
    static <D> void synchronizeSchema(SynchronizationContext<D> context) throws SQLException
    {
        try
        {
            // Every connection this provider hands out points at the target database, so Hibernate
            // changes only that side.
            JdbcConnectionAccess connectionProvider = new ClusterConnectionProvider(context);

            Configuration configuration = Server.getDaoFactory().createConfiguration();
            
            Properties properties = new Properties();
            properties.put("hibernate.connection.provider_class", connectionProvider);
            
            // Synchronizing static schema
            
            SchemaUpdate updater = new SchemaUpdate(configuration, properties);
            
            SchemaHelper.updateSchema(updater, connectionProvider, null);
            
            // Synchronizing all dynamic schemas for events

            updateEventsSchema(connectionProvider, configuration);
        }
        catch (Exception ex)
        {
            Log.CLUSTER.error("Error synchronizing database schema", ex);
        }
    }
    
    /**
     * Event storages are read through the server's DAO factory. Each one gets its own mapping
     * built from the factory configuration, which is then applied to the target through the same
     * provider.
     */
    private static void updateEventsSchema(JdbcConnectionAccess connectionProvider, Configuration configuration) throws DaoException, ContextException,
            DataTableException
    {
        DaoFactory factory = Server.getDaoFactory();
        
        List<EventStorage> eventStorages = factory.getEventDao().fetchEventStorages();
        
        for (EventStorage es : eventStorages)
        {
            PersistentClass pc = EventDao.createEventMapping(factory.getConfiguration().createMappings(), es);
            
            SchemaHelper.updateSchema(factory.createDialect(), connectionProvider, configuration, pc);
        }
    }

    private static class ClusterConnectionProvider implements JdbcConnectionAccess
    {
        private final SynchronizationContext context;
        
        public ClusterConnectionProvider(SynchronizationContext context)
        {
            this.context = context;
        }
        
        @Override
        public Connection obtainConnection() throws SQLException 
        {
            return context.getConnection(context.getTargetDatabase());
        }

        /**
         * Connections are not closed here; they came from the synchronization context.
         */
        @Override
        public void releaseConnection(Connection connection) throws SQLException
        {
            
        }

        /**
         * Returning false tells Hibernate not to release connections aggressively after each
         * statement.
         */
        public boolean supportsAggressiveRelease()
        {
            return false;
        }
    }
}
