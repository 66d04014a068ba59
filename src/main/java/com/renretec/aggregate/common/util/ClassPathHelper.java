/*
 * Holds one process-wide LibraryClassLoader and the names of JDBC drivers already registered.
 * loadJars adds jar URLs to that loader, makes it the caller's context loader, and then scans it
 * for drivers. addToLibraryPath adds folders the loader searches for native libraries. Both public
 * methods lock on the class, so concurrent callers never interleave.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Adds libraries found at run time to the class path. The system class loader of Java 9 and later
 * cannot be extended, so the jars go into one shared class loader whose parent is the application
 * class loader. The thread that loads them gets it as its context class loader, and threads it
 * starts afterwards inherit it; libraries that look classes up by name through the context class
 * loader (Hibernate, ServiceLoader, XML parsers) then find the added classes. JDBC drivers among the
 * added jars are also made usable through DriverManager, which would otherwise refuse drivers its
 * caller's class loader cannot see.
 */
public class ClassPathHelper
{
	private static final String JAR_EXTENSION = ".jar";
	
	private static final String LIBRARY_PATH_PROPERTY = "java.library.path";
	
	/**
	 * Its parent is the loader of this class, so classes from the added jars can also see the
	 * application's classes.
	 */
	private static final LibraryClassLoader LOADER = new LibraryClassLoader(ClassPathHelper.class.getClassLoader());
	
	/**
	 * ServiceLoader creates fresh driver instances on every scan, so this name set keeps repeated
	 * loadJars calls from registering the same driver twice.
	 */
	private static final Set<String> REGISTERED_DRIVERS = new HashSet<String>();
	
	/**
	 * Adds a folder to the native library search path: native libraries asked for by classes of the
	 * added jars are looked up there, and the folder is appended to the "java.library.path"
	 * property.
	 */
	public static synchronized void addToLibraryPath(String path)
	{
		File dir = new File(path);
		
		LOADER.addLibraryDirectory(dir);
		
		String current = System.getProperty(LIBRARY_PATH_PROPERTY);
		
		if (current == null || current.length() == 0)
		{
			System.setProperty(LIBRARY_PATH_PROPERTY, path);
		}
		else if (!Arrays.asList(current.split(File.pathSeparator)).contains(path))
		{
			System.setProperty(LIBRARY_PATH_PROPERTY, current + File.pathSeparator + path);
		}
	}
	
	/**
	 * Adds every jar of the folder (not of its subfolders) to the shared class loader, in name order,
	 * and makes that loader the context class loader of the current thread. A missing folder adds
	 * nothing; a jar added before is not added again.
	 */
	public static synchronized void loadJars(File dir) throws IOException
	{
		// listFiles returns null for a missing folder, a plain file or an I/O error, and the null
		// check below turns that into adding nothing.
		File[] jars = dir.listFiles((d, name) -> name.toLowerCase().endsWith(JAR_EXTENSION));
		
		if (jars != null)
		{
			// The loader searches URLs in the order they were added, so when two jars hold the
			// same class, the one that comes first by path wins.
			Arrays.sort(jars);
			
			for (File jar : jars)
			{
				URL url = jar.toURI().toURL();
				
				if (!Arrays.asList(LOADER.getURLs()).contains(url))
				{
					Log.CORE.info("Loading library: " + jar.getAbsolutePath());
					LOADER.addURL(url);
				}
			}
		}
		
		// This is set even when no jar was added, so every caller ends up with the shared loader
		// as its context loader.
		Thread.currentThread().setContextClassLoader(LOADER);
		
		registerDrivers();
	}
	
	/**
	 * Registers a stand-in in DriverManager for each JDBC driver that only the shared loader sees.
	 */
	private static void registerDrivers()
	{
		try
		{
			for (Driver driver : ServiceLoader.load(Driver.class, LOADER))
			{
				// Drivers defined by a parent loader are skipped, since DriverManager can already
				// reach them. The set's add returns false for a name registered before.
				if (driver.getClass().getClassLoader() != LOADER || !REGISTERED_DRIVERS.add(driver.getClass().getName()))
				{
					continue;
				}
				
				try
				{
					DriverManager.registerDriver(new DriverShim(driver));
					Log.CORE.debug("Registered JDBC driver: " + driver.getClass().getName());
				}
				catch (SQLException ex)
				{
					Log.CORE.warn("Error registering JDBC driver " + driver.getClass().getName(), ex);
				}
			}
		}
		catch (ServiceConfigurationError ex)
		{
			Log.CORE.warn("Error loading JDBC drivers from additional libraries", ex);
		}
	}
	
	/**
	 * URL class loader open to new jars, which also finds native libraries in the added folders.
	 */
	private static class LibraryClassLoader extends URLClassLoader
	{
		private final List<File> libraryDirectories = new CopyOnWriteArrayList<File>();
		
		LibraryClassLoader(ClassLoader parent)
		{
			super(new URL[0], parent);
		}
		
		@Override
		protected void addURL(URL url)
		{
			// Overridden only so that ClassPathHelper can call it. As the enclosing class it may
			// use this nested class's protected member, but not URLClassLoader's.
			super.addURL(url);
		}
		
		void addLibraryDirectory(File dir)
		{
			if (!libraryDirectories.contains(dir))
			{
				libraryDirectories.add(dir);
			}
		}
		
		@Override
		protected String findLibrary(String libname)
		{
			for (File dir : libraryDirectories)
			{
				// mapLibraryName turns "foo" into the platform file name, for example "libfoo.so"
				// on Linux or "foo.dll" on Windows. Folders are tried in the order they were
				// added, and the first existing file wins.
				File lib = new File(dir, System.mapLibraryName(libname));
				
				if (lib.isFile())
				{
					return lib.getAbsolutePath();
				}
			}
			
			return super.findLibrary(libname);
		}
	}
	
	/**
	 * Driver loaded by the application class loader that passes every call to a driver of the shared
	 * loader, so DriverManager hands it to any caller.
	 */
	private static class DriverShim implements Driver
	{
		/**
		 * DriverManager only hands out drivers whose class the caller's loader can load by name.
		 * This class is defined by the application loader, so it passes that check and forwards
		 * every call to the wrapped driver.
		 */
		private final Driver driver;
		
		DriverShim(Driver driver)
		{
			this.driver = driver;
		}
		
		@Override
		public Connection connect(String url, Properties info) throws SQLException
		{
			return driver.connect(url, info);
		}
		
		@Override
		public boolean acceptsURL(String url) throws SQLException
		{
			return driver.acceptsURL(url);
		}
		
		@Override
		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
		{
			return driver.getPropertyInfo(url, info);
		}
		
		@Override
		public int getMajorVersion()
		{
			return driver.getMajorVersion();
		}
		
		@Override
		public int getMinorVersion()
		{
			return driver.getMinorVersion();
		}
		
		@Override
		public boolean jdbcCompliant()
		{
			return driver.jdbcCompliant();
		}
		
		@Override
		public Logger getParentLogger() throws SQLFeatureNotSupportedException
		{
			return driver.getParentLogger();
		}
	}
}
