// Stands in for HA-JDBC 2.0 (net.sf.hajdbc, a database cluster), which no registry serves: only the
// members this project calls, doing the plain single-database work (every connection goes to one
// database of the cluster; the others are not kept as copies).
package net.sf.hajdbc.sql;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.hajdbc.Database;
import net.sf.hajdbc.DatabaseCluster;
import net.sf.hajdbc.SynchronizationContext;
import net.sf.hajdbc.SynchronizationStrategy;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A cluster of JDBC-driver databases read from its configuration file:
 * 
 * <pre>
 * &lt;ha-jdbc&gt;
 *   &lt;sync id="full" class="...FullSynchronizationStrategy subclass"/&gt;
 *   &lt;cluster dialect="standard"&gt;
 *     &lt;database id="db1" local="true" weight="1"&gt;
 *       &lt;driver&gt;org.apache.derby.jdbc.EmbeddedDriver&lt;/driver&gt;
 *       &lt;url&gt;jdbc:derby:database;create=true&lt;/url&gt;
 *       &lt;user&gt;...&lt;/user&gt;
 *       &lt;password&gt;...&lt;/password&gt;
 *     &lt;/database&gt;
 *   &lt;/cluster&gt;
 * &lt;/ha-jdbc&gt;
 * </pre>
 * 
 * Every database of the file starts active. Connections are opened on the first active database
 * only; the others are not kept as copies of it.
 */
public class DriverDatabaseCluster implements DatabaseCluster<java.sql.Driver>, DriverDatabaseClusterMBean
{
	private static final Logger LOG = Logger.getLogger(DriverDatabaseCluster.class);
	
	private static final String ELEMENT_SYNC = "sync";
	private static final String ELEMENT_CLUSTER = "cluster";
	private static final String ELEMENT_DATABASE = "database";
	private static final String ELEMENT_DRIVER = "driver";
	private static final String ELEMENT_URL = "url";
	private static final String ELEMENT_USER = "user";
	private static final String ELEMENT_PASSWORD = "password";
	private static final String ATTRIBUTE_ID = "id";
	private static final String ATTRIBUTE_CLASS = "class";
	private static final String ATTRIBUTE_LOCAL = "local";
	private static final String ATTRIBUTE_WEIGHT = "weight";
	
	private final String id;
	private final File configFile;
	private final Document config;
	
	private final Map<String, DriverDatabase> databases = new LinkedHashMap<String, DriverDatabase>();
	private final Set<String> active = new LinkedHashSet<String>();
	private final Map<String, String> strategies = new HashMap<String, String>();
	
	/**
	 * Reads the cluster from its configuration file, given as a URL.
	 */
	public DriverDatabaseCluster(String id, String configUrl) throws SQLException
	{
		this.id = id;
		
		try
		{
			configFile = new File(new URI(configUrl));
			config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile);
		}
		catch (Exception ex)
		{
			throw new SQLException("Error reading configuration of database cluster '" + id + "' from " + configUrl + ": " + ex.getMessage(), ex);
		}
		
		NodeList syncs = config.getElementsByTagName(ELEMENT_SYNC);
		for (int i = 0; i < syncs.getLength(); i++)
		{
			Element sync = (Element) syncs.item(i);
			strategies.put(sync.getAttribute(ATTRIBUTE_ID), sync.getAttribute(ATTRIBUTE_CLASS));
		}
		
		NodeList dbs = config.getElementsByTagName(ELEMENT_DATABASE);
		for (int i = 0; i < dbs.getLength(); i++)
		{
			Element el = (Element) dbs.item(i);
			DriverDatabase db = new DriverDatabase(el.getAttribute(ATTRIBUTE_ID));
			db.setDriver(text(el, ELEMENT_DRIVER));
			db.setUrl(text(el, ELEMENT_URL));
			db.setUser(text(el, ELEMENT_USER));
			db.setPassword(text(el, ELEMENT_PASSWORD));
			db.setLocal(Boolean.parseBoolean(el.getAttribute(ATTRIBUTE_LOCAL)));
			if (el.getAttribute(ATTRIBUTE_WEIGHT).length() > 0)
			{
				db.setWeight(Integer.parseInt(el.getAttribute(ATTRIBUTE_WEIGHT).trim()));
			}
			databases.put(db.getId(), db);
			active.add(db.getId());
		}
		
		LOG.info("Database cluster '" + id + "' loaded from " + configFile + ", databases: " + databases.keySet());
	}
	
	private static String text(Element parent, String name)
	{
		NodeList list = parent.getElementsByTagName(name);
		return list.getLength() > 0 ? list.item(0).getTextContent().trim() : null;
	}
	
	/**
	 * Opens a connection on the first active database.
	 */
	public Connection connect(Properties info) throws SQLException
	{
		DriverDatabase db;
		
		synchronized (this)
		{
			db = primary(null);
		}
		
		if (db == null)
		{
			throw new SQLException("Database cluster '" + id + "' has no active database");
		}
		
		// A connection failure here leaves the database active, whereas HA-JDBC deactivates a
		// database whose connections fail.
		return db.connect(info);
	}
	
	/**
	 * The weight of a database is never read, so every connection goes to the first active one,
	 * whereas HA-JDBC's balancers spread reads over the active databases by weight.
	 */
	private DriverDatabase primary(String except)
	{
		for (String dbId : active)
		{
			if (!dbId.equals(except))
			{
				return databases.get(dbId);
			}
		}
		return null;
	}
	
	@Override
	public synchronized Set<String> getActiveDatabases()
	{
		return new LinkedHashSet<String>(active);
	}
	
	@Override
	public synchronized Set<String> getInactiveDatabases()
	{
		Set<String> res = new LinkedHashSet<String>(databases.keySet());
		res.removeAll(active);
		return res;
	}
	
	@Override
	public synchronized ActiveDriverDatabaseMBean getDatabase(String dbId)
	{
		return database(dbId);
	}
	
	private DriverDatabase database(String dbId)
	{
		DriverDatabase db = databases.get(dbId);
		if (db == null)
		{
			throw new IllegalArgumentException("No database '" + dbId + "' in cluster '" + id + "'");
		}
		return db;
	}
	
	@Override
	public synchronized void add(String dbId, String driver, String url)
	{
		if (databases.containsKey(dbId))
		{
			throw new IllegalArgumentException("Database '" + dbId + "' already exists in cluster '" + id + "'");
		}
		
		DriverDatabase db = new DriverDatabase(dbId);
		db.setDriver(driver);
		db.setUrl(url);
		databases.put(dbId, db);
		
		LOG.info("Database '" + dbId + "' added to cluster '" + id + "'");
		save();
	}
	
	@Override
	public synchronized void remove(String dbId)
	{
		database(dbId);
		
		if (active.contains(dbId))
		{
			throw new IllegalStateException("Database '" + dbId + "' of cluster '" + id + "' is active and can't be removed");
		}
		
		databases.remove(dbId);
		
		LOG.info("Database '" + dbId + "' removed from cluster '" + id + "'");
		save();
	}
	
	@Override
	public synchronized void activate(String dbId, String strategyId)
	{
		try
		{
			synchronize(dbId, strategyId);
		}
		catch (SQLException ex)
		{
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}
	
	private void synchronize(String dbId, String strategyId) throws SQLException
	{
		final DriverDatabase target = database(dbId);
		
		if (active.contains(dbId))
		{
			return;
		}
		
		final DriverDatabase source = primary(dbId);
		
		if (source != null)
		{
			String className = strategies.get(strategyId);
			if (className == null || className.length() == 0)
			{
				throw new SQLException("Unknown synchronization strategy '" + strategyId + "' in cluster '" + id + "'");
			}
			
			SynchronizationStrategy strategy;
			try
			{
				strategy = (SynchronizationStrategy) Class.forName(className).getDeclaredConstructor().newInstance();
			}
			catch (Exception ex)
			{
				throw new SQLException("Can't create synchronization strategy '" + strategyId + "' (" + className + "): " + ex.getMessage(), ex);
			}
			
			final Map<Database<java.sql.Driver>, Connection> connections = new HashMap<Database<java.sql.Driver>, Connection>();
			
			try
			{
				strategy.synchronize(new SynchronizationContext<java.sql.Driver>()
				{
					@Override
					public Database<java.sql.Driver> getSourceDatabase()
					{
						return source;
					}
					
					@Override
					public Database<java.sql.Driver> getTargetDatabase()
					{
						return target;
					}
					
					@Override
					public Connection getConnection(Database<java.sql.Driver> database) throws SQLException
					{
						Connection con = connections.get(database);
						if (con == null)
						{
							con = ((DriverDatabase) database).connect(null);
							connections.put(database, con);
						}
						return con;
					}
				});
			}
			finally
			{
				for (Connection con : connections.values())
				{
					try
					{
						con.close();
					}
					catch (SQLException ex)
					{
						LOG.warn("Error closing synchronization connection", ex);
					}
				}
			}
		}
		
		active.add(dbId);
		
		LOG.info("Database '" + dbId + "' of cluster '" + id + "' activated");
		save();
	}
	
	@Override
	public synchronized void deactivate(String dbId)
	{
		database(dbId);
		
		if (active.remove(dbId))
		{
			LOG.info("Database '" + dbId + "' of cluster '" + id + "' deactivated");
		}
	}
	
	/**
	 * Writes the database list back to the configuration file, keeping everything else in it.
	 */
	private void save()
	{
		try
		{
			Element cluster = (Element) config.getElementsByTagName(ELEMENT_CLUSTER).item(0);
			if (cluster == null)
			{
				cluster = config.createElement(ELEMENT_CLUSTER);
				config.getDocumentElement().appendChild(cluster);
			}
			
			// The old database elements go, and so does the layout whitespace around them.
			for (Node node = cluster.getFirstChild(); node != null;)
			{
				Node next = node.getNextSibling();
				if (ELEMENT_DATABASE.equals(node.getNodeName()) || (node.getNodeType() == Node.TEXT_NODE && node.getTextContent().trim().length() == 0))
				{
					cluster.removeChild(node);
				}
				node = next;
			}
			
			for (DriverDatabase db : databases.values())
			{
				Element el = config.createElement(ELEMENT_DATABASE);
				el.setAttribute(ATTRIBUTE_ID, db.getId());
				el.setAttribute(ATTRIBUTE_LOCAL, String.valueOf(db.isLocal()));
				el.setAttribute(ATTRIBUTE_WEIGHT, String.valueOf(db.getWeight()));
				append(el, ELEMENT_DRIVER, db.getDriver());
				append(el, ELEMENT_URL, db.getUrl());
				append(el, ELEMENT_USER, db.getUser());
				append(el, ELEMENT_PASSWORD, db.getPassword());
				cluster.appendChild(el);
			}
			
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			OutputStream out = new FileOutputStream(configFile);
			try
			{
				transformer.transform(new DOMSource(config), new StreamResult(out));
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception ex)
		{
			LOG.error("Error saving configuration of database cluster '" + id + "' to " + configFile, ex);
		}
	}
	
	private void append(Element parent, String name, String value)
	{
		if (value != null)
		{
			Element el = config.createElement(name);
			el.setTextContent(value);
			parent.appendChild(el);
		}
	}
}
