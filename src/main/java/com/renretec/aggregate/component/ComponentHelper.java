/*
 * Process-wide static state for the desktop components. initialStartup creates a Config holding
 * the home directory and a cached pool of daemon threads, and getConfig and getIoThreadPool call
 * it themselves, so no caller has to start things first. All of these hold the class lock, so each
 * object is created once. The customization URL is derived from the home directory, and
 * getMainFrame always returns null here.
 */
package com.renretec.aggregate.component;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;

import com.renretec.aggregate.common.Log;

/**
 * Shared state of the desktop components (event log, entity selector, widgets, GUI builder): their
 * configuration, the thread pool for their input/output work, the customization location and the
 * main window of the program they run in.
 */
public class ComponentHelper
{
	private static final String CUSTOMIZATION_DIRECTORY = "customization";
	
	/**
	 * Main window of a desktop client hosting the components.
	 */
	public interface MainFrame
	{
		JFrame getFrame();
		
		/**
		 * The directory file choosers start in, shared by all components; null if none yet.
		 */
		File getCommonDirectory();
		
		void setCommonDirectory(File directory);
		
		/**
		 * Closes the dashboard with the given key.
		 */
		void removeDashboard(String key);
	}
	
	/**
	 * Configuration of the components.
	 */
	public static class Config
	{
		private final String homeDirectory;
		
		Config(String homeDirectory)
		{
			this.homeDirectory = homeDirectory;
		}
		
		/**
		 * Installation directory, ending with a separator; relative documentation addresses are
		 * resolved against it.
		 */
		public String getHomeDirectory()
		{
			return homeDirectory;
		}
	}
	
	/**
	 * Set only by initialStartup, under the class lock, and never replaced.
	 */
	private static Config config;
	
	private static ExecutorService ioThreadPool;
	
	/**
	 * Prepares the components for use: their configuration, with the working directory as home
	 * directory, and their input/output thread pool. Later calls do nothing.
	 */
	public static synchronized void initialStartup()
	{
		if (config == null)
		{
			String dir = System.getProperty("user.dir");
			// A trailing separator is added only when missing, so file names can be appended to
			// the home directory directly.
			config = new Config(dir.endsWith(File.separator) ? dir : dir + File.separator);
			Log.GUI.debug("Components home directory: " + config.getHomeDirectory());
		}
		
		if (ioThreadPool == null)
		{
			// A cached pool makes threads as needed and reuses idle ones, so blocking input/output
			// tasks don't queue behind each other.
			ioThreadPool = Executors.newCachedThreadPool(new ThreadFactory()
			{
				private final AtomicInteger number = new AtomicInteger();
				
				@Override
				public Thread newThread(Runnable r)
				{
					// Names run ComponentsIO-1, ComponentsIO-2 and so on, counted over the pool's
					// life.
					Thread thread = new Thread(r, "ComponentsIO-" + number.incrementAndGet());
					// Daemon threads don't keep the JVM running at exit.
					thread.setDaemon(true);
					return thread;
				}
			});
		}
	}
	
	/**
	 * The components' configuration; starts the components up if that was not done yet.
	 */
	public static synchronized Config getConfig()
	{
		initialStartup();
		return config;
	}
	
	/**
	 * Thread pool for the components' input/output work; starts the components up if that was not
	 * done yet.
	 */
	public static synchronized ExecutorService getIoThreadPool()
	{
		initialStartup();
		return ioThreadPool;
	}
	
	/**
	 * The "customization" directory under the home directory, holding resources that replace the
	 * built-in ones, or null if there is none.
	 */
	public static URL getCustomizationUrl()
	{
		// getConfig starts the components up when needed, so this method can be the first call.
		File dir = new File(getConfig().getHomeDirectory(), CUSTOMIZATION_DIRECTORY);
		// A missing path and a plain file both mean there is no customization.
		if (!dir.isDirectory())
		{
			return null;
		}
		try
		{
			// For an existing directory, toURI gives a URL ending in a slash, so relative resource
			// names resolve inside it.
			return dir.toURI().toURL();
		}
		catch (MalformedURLException ex)
		{
			Log.GUI.warn("Invalid customization directory: " + dir, ex);
			return null;
		}
	}
	
	/**
	 * The desktop client window the components run in. The programs built here (server, server
	 * configurator, GUI builder) have no such window, so this is null.
	 */
	public static MainFrame getMainFrame()
	{
		return null;
	}
}
