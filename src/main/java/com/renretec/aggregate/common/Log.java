/*
 * Creates its named log4j loggers as static fields when the class loads; until start runs, they
 * log under whatever configuration log4j already has. start reads logging.properties from the
 * classpath beside this class, sets the home key to the given directory and hands the properties
 * to log4j's PropertyConfigurator. The names form a dotted hierarchy, so settings made for a
 * parent such as ag.context reach ag.context.actions and the other ag.context loggers that set
 * nothing of their own.
 */
package com.renretec.aggregate.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Logging facilities: one log4j logger a part of the program, all below the "ag" logger.
 */
public class Log
{
	private static final String CONFIGURATION = "logging.properties";
	
	private static final String HOME_PROPERTY = "home";
	
	/**
	 * Logger.getLogger returns the same logger for the same name, so these fields share state with
	 * any other lookup of these names.
	 */
	public static final Logger ALERTS = Logger.getLogger("ag.alerts");
	public static final Logger BINDINGS = Logger.getLogger("ag.bindings");
	public static final Logger CLIENTS = Logger.getLogger("ag.clients");
	public static final Logger CLUSTER = Logger.getLogger("ag.cluster");
	public static final Logger CONFIG = Logger.getLogger("ag.config");
	public static final Logger CONTEXT = Logger.getLogger("ag.context");
	public static final Logger CONTEXT_ACTIONS = Logger.getLogger("ag.context.actions");
	public static final Logger CONTEXT_CHILDREN = Logger.getLogger("ag.context.children");
	public static final Logger CONTEXT_EVENTS = Logger.getLogger("ag.context.events");
	public static final Logger CONTEXT_INFO = Logger.getLogger("ag.context.info");
	public static final Logger CONTEXT_VARIABLES = Logger.getLogger("ag.context.variables");
	public static final Logger CORE = Logger.getLogger("ag.core");
	public static final Logger DASHBOARDS = Logger.getLogger("ag.dashboards");
	public static final Logger DATABASE = Logger.getLogger("ag.database");
	public static final Logger DATATABLE = Logger.getLogger("ag.datatable");
	public static final Logger DEVICE = Logger.getLogger("ag.device");
	public static final Logger DEVICESERVER = Logger.getLogger("ag.deviceserver");
	public static final Logger DEVICE_SYNCHRONIZATION = Logger.getLogger("ag.device.synchronization");
	public static final Logger ENTITYSELECTOR = Logger.getLogger("ag.entityselector");
	public static final Logger EVENTLOG = Logger.getLogger("ag.eventlog");
	public static final Logger EXPRESSIONS = Logger.getLogger("ag.expressions");
	public static final Logger GROUPS = Logger.getLogger("ag.groups");
	public static final Logger GUI = Logger.getLogger("ag.gui");
	public static final Logger GUIBUILDER = Logger.getLogger("ag.guibuilder");
	public static final Logger MAIL = Logger.getLogger("ag.mail");
	public static final Logger NETADMIN = Logger.getLogger("ag.netadmin");
	public static final Logger PERFORMANCE = Logger.getLogger("ag.performance");
	public static final Logger PLUGINS = Logger.getLogger("ag.plugins");
	public static final Logger PROTOCOL_CACHING = Logger.getLogger("ag.protocol.caching");
	public static final Logger QUERIES = Logger.getLogger("ag.queries");
	public static final Logger REPORTS = Logger.getLogger("ag.reports");
	public static final Logger RESOURCE = Logger.getLogger("ag.resource");
	public static final Logger STATISTICS = Logger.getLogger("ag.statistics");
	public static final Logger STDERR = Logger.getLogger("ag.stderr");
	public static final Logger STDOUT = Logger.getLogger("ag.stdout");
	public static final Logger TEST = Logger.getLogger("ag.test");
	public static final Logger USERS = Logger.getLogger("ag.users");
	public static final Logger WEB = Logger.getLogger("ag.web");
	public static final Logger WIDGETS = Logger.getLogger("ag.widgets");
	
	/**
	 * Configures logging with the log files in the working directory.
	 */
	public static void start()
	{
		// The working directory is the JVM's user.dir at the time of the call.
		start(System.getProperty("user.dir"));
	}
	
	/**
	 * Configures logging from the bundled configuration, with the log files in the home directory.
	 */
	public static void start(String homeDirectory)
	{
		Properties properties = new Properties();
		// The name is relative, so the file is looked up in this class's package;
		// try-with-resources closes the stream after loading.
		try (InputStream is = Log.class.getResourceAsStream(CONFIGURATION))
		{
			properties.load(is);
		}
		catch (IOException ex)
		{
			// A read failure is rethrown unchecked, so start doesn't go on silently without a
			// configuration.
			throw new IllegalStateException(ex);
		}
		// Set after loading, so it overrides any home value in the file; log4j substitutes ${home}
		// in the other values with this directory.
		properties.setProperty(HOME_PROPERTY, homeDirectory);
		PropertyConfigurator.configure(properties);
	}
}
