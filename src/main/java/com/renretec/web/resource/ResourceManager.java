/*
 * Maps resource names to handlers through masks kept in three tiers: permanent handlers, temporary
 * handlers, and aged-out temporary handlers held in a weak map. getResourceHandler searches the
 * tiers in that order, and in insertion order within each tier, returning the first mask that
 * matches. The default instance registers CSS, image and applet JAR handlers, and the
 * web.desktop.debug property decides where the JARs are read from. Adding or removing a temporary
 * handler also deletes files in the temp folder that no temporary mask's path covers. String
 * resources come from the shared bundle, and the icon getters build paths relative to the desktop.
 */
package com.renretec.web.resource;

import com.renretec.aggregate.common.Log;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.EmbeddedTomcat;
import com.renretec.web.Res;
import com.renretec.web.SessionContext;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

public class ResourceManager implements StringResources
{
    private static final String JAR_MIME_TYPE = "application/java-archive";

    public static final String TEMP_DIRECTORY = "style/temp/";
    
    public static final String IMAGES_DIRECTORY = "style/img/";

    /**
     * Built during class initialization, so the runtime config's home directory is read the first
     * time this class is used.
     */
    public static final ResourceManager DEFAULT_RESOURCE_MANAGER = createDefaultResourceManager();
    
    /**
     * Once this many temporary handlers exist, only the entries beyond the newest 20 are
     * considered for aging out.
     */
    public static final int MAX_TEMP_HANDLERS = 20;
    /**
     * Age limit in milliseconds (60 s), measured against the modification time each handler
     * reports.
     */
    public static final int MAX_HANDLERS_STORE_PERIOD = 60000;
            
	/**
	 * Registration order is kept and decides which mask wins when several masks match the same
	 * name; an equal mask cannot be registered twice.
	 */
	private final Map<ResourceMask, ResourceHandler> resourceHandlers = new LinkedHashMap<ResourceMask, ResourceHandler>();
	/**
	 * A put for an equal mask replaces the handler but keeps the entry's original position, so
	 * iteration order reflects first insertion.
	 */
	private final Map<ResourceMask, ResourceHandler> tempResourceHandlers = new LinkedHashMap<ResourceMask, ResourceHandler>();
	/**
	 * Last lookup tier; an entry disappears once nothing else holds its mask strongly.
	 */
	private final Map<ResourceMask, ResourceHandler> oldResourceHandlers = new WeakHashMap<ResourceMask, ResourceHandler>();

    /**
     * Convenience method. Equivalent to "(String) getResource(name)"
     * @param name resource name
     * @return resource string value
     */
    @Override
    public String getResourceString(String name)
    {
        return (String) getResource(name);
    }

    /**
     * Returns resource object by name.
     * @param name resource name
     * @return instance of resource
     */
    public Object getResource(String name)
    {
        return (getResources().getObject(name));
    }

    /**
     * Get instance of default resource manager.
     * @return resource manager
     */
    public static ResourceManager getDefaultResourceManager()
    {
        return (DEFAULT_RESOURCE_MANAGER);
    }

    /**
     * Creates default resource manager.
     * @return default resource manager
     */
    public static ResourceManager createDefaultResourceManager()
    {
    	ResourceManager rm = new ResourceManager();
    	// The CSS handler is its own instance, while one image handler instance serves all three
    	// image masks and so reports a single creation time.
    	rm.addResourceHandler(new FilePatternMask("style/*.css"), new DefaultResourceHandler());
        ResourceHandler imageResourceHandler = new DefaultResourceHandler();
        rm.addResourceHandler(new FilePatternMask(IMAGES_DIRECTORY + "*.png"), imageResourceHandler);
        rm.addResourceHandler(new FilePatternMask(IMAGES_DIRECTORY + "*.gif"), imageResourceHandler);
        rm.addResourceHandler(new FilePatternMask(IMAGES_DIRECTORY + "*.jpg"), imageResourceHandler);
        String debug = System.getProperty("web.desktop.debug");
    	// Debug layout is chosen only when the property is exactly "1".
    	addAppletJarHandlers(rm, Integer.toString(1).equals(debug));
    	
    	return(rm);
    }
    
    protected static void addAppletJarHandlers(ResourceManager rm, boolean debugMode)
    {
    	if (debugMode)
    	{
    		// project directories are expected next to the home directory
			String projectsDir = Server.getRuntimeConfig().getHomeDirectory() + "../";

        	rm.addResourceHandler(new FilePatternMask("resource/jars/aggregate-api.jar"), new FileResourceHandler(projectsDir + "aggregate-api/aggregate-api.jar", JAR_MIME_TYPE));
        	rm.addResourceHandler(new FilePatternMask("resource/jars/aggregate-api-libs.jar"), new FileResourceHandler(projectsDir + "aggregate-api/aggregate-api-libs.jar", JAR_MIME_TYPE));
        	rm.addResourceHandler(new FilePatternMask("resource/jars/aggregate-commons.jar"), new FileResourceHandler(projectsDir + "aggregate-commons/aggregate-commons.jar", JAR_MIME_TYPE));
        	rm.addResourceHandler(new FilePatternMask("resource/jars/commons-libs.jar"), new FileResourceHandler(projectsDir + "aggregate-commons/commons-libs.jar", JAR_MIME_TYPE));
        	rm.addResourceHandler(new FilePatternMask("resource/jars/aggregate-components.jar"), new FileResourceHandler(projectsDir + "aggregate-components/aggregate-components.jar", JAR_MIME_TYPE));
        	rm.addResourceHandler(new FilePatternMask("resource/jars/components-libs.jar"), new FileResourceHandler(projectsDir + "aggregate-components/components-libs.jar", JAR_MIME_TYPE));
        	rm.addResourceHandler(new FilePatternMask("resource/jars/widget-commons.jar"), new FileResourceHandler(projectsDir + "widget-commons/widget-commons.jar", JAR_MIME_TYPE));
        	rm.addResourceHandler(new FilePatternMask("resource/jars/widget-libs.jar"), new FileResourceHandler(projectsDir + "widget-commons/widget-libs.jar", JAR_MIME_TYPE));
        	rm.addResourceHandler(new FilePatternMask("resource/jars/widget-runtime.jar"), new FileResourceHandler(projectsDir + "widget-runtime/widget-runtime.jar", JAR_MIME_TYPE));
    	} else {
			// Release layout: every JAR sits directly in the home directory.
			String dir = Server.getRuntimeConfig().getHomeDirectory();
        	rm.addResourceHandler(new FilePatternMask("resource/jars/aggregate-api.jar"), new FileResourceHandler(dir + "aggregate-api.jar", JAR_MIME_TYPE));
        	rm.addResourceHandler(new FilePatternMask("resource/jars/aggregate-api-libs.jar"), new FileResourceHandler(dir + "aggregate-api-libs.jar", JAR_MIME_TYPE));
        	rm.addResourceHandler(new FilePatternMask("resource/jars/aggregate-commons.jar"), new FileResourceHandler(dir + "aggregate-commons.jar", JAR_MIME_TYPE));
        	rm.addResourceHandler(new FilePatternMask("resource/jars/commons-libs.jar"), new FileResourceHandler(dir + "commons-libs.jar", JAR_MIME_TYPE));
        	rm.addResourceHandler(new FilePatternMask("resource/jars/aggregate-components.jar"), new FileResourceHandler(dir + "aggregate-components.jar", JAR_MIME_TYPE));
        	rm.addResourceHandler(new FilePatternMask("resource/jars/components-libs.jar"), new FileResourceHandler(dir + "components-libs.jar", JAR_MIME_TYPE));
        	rm.addResourceHandler(new FilePatternMask("resource/jars/widget-commons.jar"), new FileResourceHandler(dir + "widget-commons.jar", JAR_MIME_TYPE));
        	rm.addResourceHandler(new FilePatternMask("resource/jars/widget-libs.jar"), new FileResourceHandler(dir + "widget-libs.jar", JAR_MIME_TYPE));
        	rm.addResourceHandler(new FilePatternMask("resource/jars/widget-runtime.jar"), new FileResourceHandler(dir + "widget-runtime.jar", JAR_MIME_TYPE));
    	}
    }


    /**
     * Get instance of default resource bundle.
     * @return default resource bundle
     */
    public ResourceBundle getResources()
    {
        return Res.get();
    }

    /**
     * Obtain modification time of resource with given name from its resource handler.
     * If no handler matches the resource, returns -1
     * @param name resource name
     * @return resource modification time
     */
    public long getResourceModificationTime(String name)
    {
    	ResourceHandler rh = getResourceHandler(name);
        if (rh == null)
        {
            return (-1);
        }

        return (rh.getModificationTime(name));
    }

    public void addResourceHandler(ResourceMask rm, ResourceHandler rh) {
		if (rm == null)
		{
			throw new IllegalArgumentException("ResourceMask is null");
		}
		if (rh == null)
		{
			throw new IllegalArgumentException("ResourceHandler is null");
		}
		// Duplicate detection relies on the mask's equals and hashCode.
		if (resourceHandlers.containsKey(rm)) {
			throw new IllegalStateException("ResourceHandler for this ResourceMask(" + rm + ") is already registered");
		}
		resourceHandlers.put(rm, rh);
    }
    
    public void addTemporaryResourceHandler(ResourceMask rm, ResourceHandler rh)
    {
    	// Delegates with a null resource object.
    	addTemporaryResourceHandler(null, rm, rh);
    }
    
    public void addTemporaryResourceHandler(Object resource, ResourceMask rm, ResourceHandler rh) {
		if (rm == null)
		{
			throw new IllegalArgumentException("ResourceMask is null");
		}
		if (rh == null)
		{
			throw new IllegalArgumentException("ResourceHandler is null");
		}
    	// The new mask is stored before cleanup runs, so its own file in the temp folder survives
    	// the deletion pass.
    	tempResourceHandlers.put(rm, rh);
    	cleanOldFiles();
    	moveOldHandlersToWeakMap();
    	Log.WEB.info("Resource hadler added: " + rm);
    }
    
    private void moveOldHandlersToWeakMap()
	{
		// With fewer than MAX_TEMP_HANDLERS temporary handlers nothing is aged out.
		if (tempResourceHandlers.size() < MAX_TEMP_HANDLERS)
		{
			return;
		}
		long curTime = System.currentTimeMillis();
		List<ResourceMask> keys = new LinkedList<ResourceMask>(tempResourceHandlers.keySet());
		// Iterates over a copy of the keys, so removing entries from the map inside the loop is
		// allowed; with 25 handlers, indexes 0 to 4 (the five oldest) are checked, and only those
		// older than 60000 ms move to the weak map.
		for (int i = 0; i < keys.size() - MAX_TEMP_HANDLERS; i++)
		{
			ResourceMask key = keys.get(i);
	    	ResourceHandler val = tempResourceHandlers.get(key);
	    	long time = val.getModificationTime(key.getResourcePath());
	    	if (curTime - time > MAX_HANDLERS_STORE_PERIOD)
	    	{
	    		oldResourceHandlers.put(key, val);
	    		tempResourceHandlers.remove(key);
	    	}
		}
	}

	/**
	 * Deletes top-level files in the temp folder whose absolute path contains no temporary mask's
	 * resource path, then removes empty subdirectories one level deep; files of handlers already
	 * moved to the weak map are no longer protected.
	 */
	private void cleanOldFiles()
    {
    	String path = createTempFolderPath();
		File dir = new File(path);
		File[] files = dir.listFiles();
		// listFiles returns null when the folder is missing or is not a directory, and both passes
		// are then skipped.
		if (files != null)
		{
			for (File file : files)
			{
				String absPath = file.getAbsolutePath();
				boolean exists = false;
				for (ResourceMask key : tempResourceHandlers.keySet())
				{
					// Substring test: a mask path "style/temp/123.png" keeps a file ending in
					// ".../wd/style/temp/123.png".
					if (absPath.contains(key.getResourcePath()))
					{
						exists = true;
						break;
					}
				}
				if (!exists && !file.isDirectory())
				{
					file.delete();
				}
			}
		}

		if (files != null)
		{
			// Re-listed because the first pass may have deleted entries.
			files = dir.listFiles();
			for (File file : files)
			{
				if (file.isDirectory() && file.list().length == 0)
				{
					file.delete();
				}
			}
		}
    }
    
    public String createTempFolderPath()
    {
    	String debug = System.getProperty("web.desktop.debug");
        if (debug != null && "1".equals(debug))
        {
        	// Same debug rule as DefaultResourceHandler, so temp files and served files resolve
        	// against the same base.
        	return EmbeddedTomcat.getDebugWebDesktopDocBase() + TEMP_DIRECTORY;
        }
        return getDesktopAbsolutePath() + TEMP_DIRECTORY;
    }
    
    public String getDesktopAbsolutePath() {
		StringBuilder desktopPath = new StringBuilder();
		// Builds the desktop base from the home directory plus the admin and wd segments, ending
		// with a separator so relative paths can be appended directly.
		desktopPath.append(Server.getRuntimeConfig().getHomeDirectory())
				.append("admin/").append("/").append("wd").append("/");
		return desktopPath.toString();
	}
    
    public void removeResourceHandler(ResourceMask rm)
	{
    	// Only the permanent tier is affected and no temp files are cleaned up.
    	resourceHandlers.remove(rm);
    	Log.WEB.debug("Resource hadler removed: " + rm);
	}
    
    public void removeTemporaryResourceHandler(ResourceMask rm)
    {
    	// Only the temporary tier is affected; a mask already moved to the weak map still matches
    	// until it is collected.
    	tempResourceHandlers.remove(rm);
    	cleanOldFiles();
    	Log.WEB.debug("Temporary resource hadler removed: " + rm);
    }
    
    public Map<ResourceMask, ResourceHandler> getResourceHandlers()
	{
    	// A read-only view that reflects later additions and removals.
    	return Collections.unmodifiableMap(resourceHandlers);
	}
    
    public Map<ResourceMask, ResourceHandler> getTemporaryResourceHandlers()
	{
    	return Collections.unmodifiableMap(tempResourceHandlers);
	}
    
    public void clearAllResourceHandlers()
	{
    	resourceHandlers.clear();
    	tempResourceHandlers.clear();
    	oldResourceHandlers.clear();
    	cleanOldFiles();
    	Log.WEB.debug("Resource hadlers cleared");
	}
    
    /**
     * A permanent mask always wins over a temporary one, and a temporary mask over an aged-out
     * one; null is returned when nothing matches.
     */
    public ResourceHandler getResourceHandler(String name)
    {
    	for (Map.Entry<ResourceMask, ResourceHandler> entry : resourceHandlers.entrySet())
		{
			ResourceMask key = entry.getKey();
			if (key != null && key.matches(name)) {
				return entry.getValue();
			}
		}
    	for (Map.Entry<ResourceMask, ResourceHandler> entry : tempResourceHandlers.entrySet())
		{
			ResourceMask key = entry.getKey();
			if (key != null && key.matches(name)) {
				return entry.getValue();
			}
		}
    	for (Map.Entry<ResourceMask, ResourceHandler> entry : oldResourceHandlers.entrySet())
		{
			ResourceMask key = entry.getKey();
			if (key != null && key.matches(name)) {
				return entry.getValue();
			}
		}
    	return null;
    }
    
    public Locale getLocale()
    {
    	return com.renretec.aggregate.common.resource.ResourceManager.getLocale();
    }

	public static String getIconPath(String icon)
	{
		return IMAGES_DIRECTORY + icon + ".png";
	}
    
	public static String getTemporaryURL(SessionContext sessionContext, String extension, Object resourceObject)
	{
		// The file name comes from the object's identity hash, for example hash 12345 with
		// extension "png" gives "style/temp/12345.png".
		String url = TEMP_DIRECTORY + System.identityHashCode(resourceObject) + "." + extension;
		return url;
	}
	
    public String getEmptyTab()
    {
    	return IMAGES_DIRECTORY + "empty_tab_icon.png";
    }
    
    public String getZeroIcon()
    {
    	return IMAGES_DIRECTORY + "zero.gif";
    }
    
    public String getCloseFrameIcon()
    {
    	return IMAGES_DIRECTORY + "close_frame.gif";
    }
    
    public String getHelpFrameIcon()
    {
    	return getIconPath("fr_help");
    }
    
    public String getBlueCornerBackground()
    {
    	// Returns an inline CSS fragment that pins the corner image to the top-right without
    	// tiling.
    	return "background-repeat: no-repeat; background-image: url(" + IMAGES_DIRECTORY + "blue_corner.png); background-position: right top;"; 
    }
    
    public String getAggLeftSide()
    {
    	return IMAGES_DIRECTORY + "agg-leftside.gif";
    }
    
    public String getAggBackground()
    {
    	return IMAGES_DIRECTORY + "agg-background.gif";
    }
    
    public String getAggLogo()
    {
    	return IMAGES_DIRECTORY + "agg-logo.gif";
    }
    
    public String getAggPicture()
    {
    	return IMAGES_DIRECTORY + "agg-picture.gif";
    }
}
