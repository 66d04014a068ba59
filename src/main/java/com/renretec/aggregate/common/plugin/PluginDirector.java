/*
 * Builds a JPF plug-in manager, scans folders for plug-in descriptors and publishes them, then
 * hands out plug-ins by id. A caller gets either the shared instance that JPF activates or a new
 * instance wired to this director. Every lookup passes through checkAvailable, which combines the
 * registry with isPluginAllowed, so a subclass can narrow what is served by overriding that
 * method. Subclasses also supply the caller controller, the context manager and the creation of
 * the global configuration contexts that plug-ins reach through their director.
 */
package com.renretec.aggregate.common.plugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.java.plugin.JpfException;
import org.java.plugin.ObjectFactory;
import org.java.plugin.Plugin;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.PluginManager;
import org.java.plugin.PluginManager.PluginLocation;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.standard.StandardPluginLocation;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.VariableDefinition;

/**
 * Finds the plug-ins and serves their instances, on top of a JPF plug-in manager.
 * <p>
 * Discovery: a plug-in is a folder holding a JPF plug-in descriptor named {@code plugin.xml}. The folders are searched
 * (recursively) under {@code <homeDir>plugins/} (context plug-ins in {@code plugins/context/<name>/}, device drivers in
 * {@code plugins/device/<name>/}) and under each of the additional plug-in directories (separated by ';', relative ones
 * taken against the home directory); a folder holding a descriptor is not searched further. All the descriptors found
 * are registered with the plug-in manager together with the built-in descriptor of the extension-points plug-in
 * ({@code plugin.xml} beside this class, id {@value #EXTENSIONS_PLUGIN_ID}), which declares the extension points
 * {@code context} (context plug-ins), {@code device} (device drivers) and {@code ds} (device servers).
 * <p>
 * Descriptor of a plug-in: its id, the plug-in class in the {@code class} attribute (a {@link BasePlugin} with a public
 * no-argument constructor), its display name as the documentation text, and one extension of one of those points:
 * <pre>
 * &lt;plugin id="com.example.plugin.context.foo" version="1.0.0" class="com.example.plugin.context.foo.FooContextPlugin"&gt;
 *   &lt;doc&gt;&lt;doc-text&gt;Foo&lt;/doc-text&gt;&lt;/doc&gt;
 *   &lt;requires&gt;&lt;import plugin-id="com.renretec.aggregate.common.plugin"/&gt;&lt;/requires&gt;
 *   &lt;extension plugin-id="com.renretec.aggregate.common.plugin" point-id="context" id="foo"/&gt;
 * &lt;/plugin&gt;
 * </pre>
 * The shared instance of a plug-in is the one JPF activates ({@link #getExistingPlugin(String)}); device drivers need
 * one instance per device ({@link #createNewPlugin(String)}). Only plug-ins passing {@link #isPluginAllowed(String)}
 * are served.
 */
public abstract class PluginDirector
{
	/**
	 * Must equal the id in the built-in descriptor, since getExtensionsPlugin looks the plug-in up
	 * by it; isPluginAllowed always refuses this id.
	 */
	private static final String EXTENSIONS_PLUGIN_ID = "com.renretec.aggregate.common.plugin";
	
	private static final String DESCRIPTOR_FILENAME = "plugin.xml";
	private static final String PLUGINS_DIR = "plugins";
	private static final String DIRS_SEPARATOR = ";";
	
	private final PluginManager pluginManager;
	
	/**
	 * Null means no restriction; otherwise membership is tested with contains.
	 */
	private final Collection<String> allowedPlugins;
	
	/**
	 * Creates the plug-in manager and registers every plug-in descriptor found (see the class description).
	 * 
	 * @param allowedPlugins
	 *          ids of the plug-ins that may be served, or null to allow all
	 */
	public PluginDirector(String homeDir, String additionalPluginDirs, Collection<String> allowedPlugins) throws AggreGateException
	{
		this.allowedPlugins = allowedPlugins;
		
		pluginManager = ObjectFactory.newInstance().createManager();
		
		List<PluginLocation> locations = new LinkedList<PluginLocation>();
		
		// Resolved against this class's package, so the built-in descriptor is found beside the
		// class in the same jar or class folder.
		URL extensionsDescriptor = PluginDirector.class.getResource(DESCRIPTOR_FILENAME);
		
		try
		{
			// Resolving "." against the descriptor URL gives its folder, which becomes the
			// plug-in's root; for example .../plugin/plugin.xml yields .../plugin/.
			locations.add(new StandardPluginLocation(new URL(extensionsDescriptor, "."), extensionsDescriptor));
			
			// The home plugins folder is searched before the additional folders, so its
			// descriptors come first in the published list.
			findPlugins(new File(homeDir, PLUGINS_DIR), locations);
			
			if (additionalPluginDirs != null)
			{
				// For example "a;;b; " splits into "a", "", "b" and " ", and the empty and blank
				// pieces are skipped below.
				for (String dir : additionalPluginDirs.split(DIRS_SEPARATOR))
				{
					if (dir.trim().length() == 0)
					{
						continue;
					}
					
					// A relative entry such as "extra" resolves to <homeDir>/extra; an absolute
					// entry is used as it is.
					File file = new File(dir.trim());
					findPlugins(file.isAbsolute() ? file : new File(homeDir, dir.trim()), locations);
				}
			}
			
			// Registers every location found in one call; a descriptor JPF rejects surfaces as
			// JpfException and is rethrown as PluginException.
			pluginManager.publishPlugins(locations.toArray(new PluginLocation[locations.size()]));
		}
		catch (MalformedURLException ex)
		{
			throw new PluginException(ex);
		}
		catch (JpfException ex)
		{
			throw new PluginException(ex);
		}
		
		// The count includes the built-in extension-points descriptor.
		Log.PLUGINS.debug("Registered plugins: " + pluginManager.getRegistry().getPluginDescriptors().size());
	}
	
	private void findPlugins(File dir, List<PluginLocation> locations) throws MalformedURLException
	{
		// listFiles returns null for a missing or unreadable folder, so an absent plugins folder
		// simply yields no plug-ins.
		File[] children = dir.listFiles();
		
		if (children == null)
		{
			return;
		}
		
		// Sorting by path makes the discovery order, and so the publish order, the same on every
		// run, whatever order the file system lists entries in.
		Arrays.sort(children);
		
		for (File child : children)
		{
			if (!child.isDirectory())
			{
				continue;
			}
			
			// A folder with its own plugin.xml is one plug-in and is not searched further, so
			// folders nested inside a plug-in are never taken as plug-ins. Folders without one are
			// searched deeper, which is how plugins/context/<name> is reached.
			if (new File(child, DESCRIPTOR_FILENAME).isFile())
			{
				Log.PLUGINS.debug("Found plugin in " + child);
				locations.add(new StandardPluginLocation(child, DESCRIPTOR_FILENAME));
			}
			else
			{
				findPlugins(child, locations);
			}
		}
	}
	
	public PluginManager getPluginManager()
	{
		return pluginManager;
	}
	
	/**
	 * The (activated) plug-in that declares the extension points.
	 */
	public Plugin getExtensionsPlugin()
	{
		try
		{
			// getPlugin activates the plug-in on first use; a failure to activate becomes an
			// unchecked exception because this method declares none.
			return pluginManager.getPlugin(EXTENSIONS_PLUGIN_ID);
		}
		catch (PluginLifecycleException ex)
		{
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * The shared instance of the plug-in, activated by the plug-in manager on first use.
	 * 
	 * @throws IllegalArgumentException
	 *           if no allowed plug-in has this id
	 * @throws IllegalStateException
	 *           if the plug-in cannot be activated
	 */
	public AggreGatePlugin getExistingPlugin(String id)
	{
		// Checked before getPlugin, so an unknown or refused id is never activated.
		checkAvailable(id);
		
		try
		{
			return (AggreGatePlugin) pluginManager.getPlugin(id);
		}
		catch (PluginLifecycleException ex)
		{
			// The localized "pluginCreationError" text receives the id as {0} and the cause's
			// message as {1}.
			throw new IllegalStateException(MessageFormat.format(Cres.get().getString("pluginCreationError"), id, ex.getMessage()), ex);
		}
	}
	
	/**
	 * A new instance of the plug-in's class, served by this director.
	 * 
	 * @throws IllegalArgumentException
	 *           if no allowed plug-in has this id
	 * @throws IllegalStateException
	 *           if the plug-in class cannot be instantiated
	 */
	public AggreGatePlugin createNewPlugin(String id)
	{
		PluginDescriptor descriptor = checkAvailable(id);
		
		BasePlugin plugin;
		
		try
		{
			// Loaded through the plug-in's own class loader, so classes inside the plug-in folder
			// resolve. The new instance is never passed to JPF, so doStart does not run for it.
			Class<?> pluginClass = pluginManager.getPluginClassLoader(descriptor).loadClass(descriptor.getPluginClassName());
			// Requires an accessible no-argument constructor and a BasePlugin subclass; any
			// failure, a ClassCastException included, lands in the catch below.
			plugin = (BasePlugin) pluginClass.getDeclaredConstructor().newInstance();
		}
		catch (Exception ex)
		{
			throw new IllegalStateException(MessageFormat.format(Cres.get().getString("pluginCreationError"), id, ex), ex);
		}
		
		// JPF never sets a descriptor on this instance, so without these two calls both getId and
		// getPluginDirector would return null.
		plugin.setId(id);
		plugin.setPluginDirector(this);
		
		return plugin;
	}
	
	private PluginDescriptor checkAvailable(String id)
	{
		// An unregistered id and a registered but disallowed id give the same "pluginNotAvailable"
		// error.
		if (!pluginManager.getRegistry().isPluginDescriptorAvailable(id) || !isPluginAllowed(id))
		{
			throw new IllegalArgumentException(MessageFormat.format(Cres.get().getString("pluginNotAvailable"), id));
		}
		
		return pluginManager.getRegistry().getPluginDescriptor(id);
	}
	
	/**
	 * Whether the plug-in may be served: it is not the extension-points plug-in and it is in the allowed list (if any).
	 */
	protected boolean isPluginAllowed(String id)
	{
		// The extension-points plug-in is never handed out, even when it is listed in
		// allowedPlugins.
		if (EXTENSIONS_PLUGIN_ID.equals(id))
		{
			return false;
		}
		
		// For example, with allowedPlugins {"a"} only "a" is served; with null both "a" and "b"
		// are.
		return allowedPlugins == null || allowedPlugins.contains(id);
	}
	
	/**
	 * Shuts the plug-in manager down, deactivating every activated plug-in.
	 */
	public void stop() throws AggreGateException
	{
		// Instances made by createNewPlugin were never activated by the manager, so they get no
		// doStop here.
		pluginManager.shutdown();
	}
	
	/**
	 * The caller controller the plug-ins use for their own calls.
	 */
	public abstract CallerController getCallerController();
	
	/**
	 * The context manager of the context tree the plug-ins are installed in.
	 */
	public abstract ContextManager getContextManager();
	
	/**
	 * Creates the global configuration context of the plug-in under the root context, holding the given properties.
	 */
	public abstract Context createGlobalConfigContext(BasePlugin plugin, Context rootContext, VariableDefinition... properties);
}
