/*
 * Prepares the HA-JDBC database cluster once per loaded class. It rewrites the dialect attribute
 * in database.cluster.xml under the server home directory to a cluster dialect mapped from the
 * configured SQL dialect. It then hands the cluster URL and the config file URL to the HA-JDBC
 * driver. A static flag, read and written only inside the synchronized method, makes later calls
 * return at once.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.linkserver.config.ServerConfig;
import com.renretec.linkserver.config.ServerRuntimeConfig;

import java.io.File;
import java.sql.Driver;
import java.util.Properties;

public class ClusterHelper {

    public static final String SYNC_STRATEGY_FULL = "full";
    public static final String SYNC_STRATEGY_PARTIAL = "partial";

    public static final String STANDARD_DIALECT = "standard";

    /**
     * Set only after the file rewrite succeeds, so a failed rewrite lets the next call try again.
     */
    private static boolean CLUSTER_INITIALIZED = false;

    public static final String CLUSTER_ID = "1";
    /**
     * Built from CLUSTER_ID, giving "jdbc:ha-jdbc:1".
     */
    public static final String HA_JDBC_DATABASE_URL = "jdbc:ha-jdbc:" + CLUSTER_ID;
    public static final String HA_JDBC_CONFIG = "config";

    public static final String CLUSTER_CONFIG_FILE_NAME = "database.cluster.xml";

    public static synchronized void initializeDatabaseCluster(ServerConfig serverConfig, ServerRuntimeConfig runtimeConfig) {
        if (CLUSTER_INITIALIZED) return;

        // Rewrite the dialect attribute of the HA-JDBC config to match the configured database dialect.
        String configFilePath = getHaJdbcConfigFilePath(runtimeConfig);
        try {
            String configFileContents = FileUtils.readTextFile(configFilePath);
            // replaceFirst changes only the first dialect="word" attribute; if the mapping has no
            // entry for the configured dialect, the value written is "standard". If no such
            // attribute exists, the text is written back unchanged.
            String converted = configFileContents.replaceFirst("dialect=\\\"\\w+\\\"", "dialect=\"" + getClusterDialect(serverConfig.getDatabaseSqlDialect()) + "\"");
            FileUtils.writeTextFile(configFilePath, converted, false);
        } catch (Exception ex) {
            // Any read or write failure aborts initialization before the flag is set.
            throw new IllegalStateException(ex.getMessage(), ex);
        }

        Driver sqlDriver = new net.sf.hajdbc.sql.Driver();
        Properties properties = new Properties();
        properties.put(HA_JDBC_CONFIG, getHaJdbcConfigFileUrl(runtimeConfig));
        try {
            // The returned property info is discarded; the call is made only to pass the cluster
            // URL and config property to the driver.
            sqlDriver.getPropertyInfo(HA_JDBC_DATABASE_URL, properties);
        } catch (Exception e) {
            // Failures here are ignored; initialization is marked as done anyway
        }
        CLUSTER_INITIALIZED = true;
    }

    private static String getClusterDialect(String hibernateDialect) {
        String dialect = DatabaseHelper.getClusterDialects().get(hibernateDialect);
        return dialect != null ? dialect : STANDARD_DIALECT;
    }

    private static String getHaJdbcConfigFilePath(ServerRuntimeConfig systemConfig) {
        // Joined with no separator, so the home directory must already end with one; "/opt/srv/"
        // gives "/opt/srv/database.cluster.xml".
        return systemConfig.getHomeDirectory() + CLUSTER_CONFIG_FILE_NAME;
    }

    static String getHaJdbcConfigFileUrl(ServerRuntimeConfig systemConfig) {
        // Converts the same path to a file: URI string, the form put in the config property.
        return new File(getHaJdbcConfigFilePath(systemConfig)).toURI().toString();
    }
}
