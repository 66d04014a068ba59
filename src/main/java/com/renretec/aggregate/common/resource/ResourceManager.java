/*
 * Resolves named resources in two tiers held in static state: a customization directory URL and an
 * anchor class, both set together by initialize. getImageIcon keeps one ImageIcon per name in a
 * concurrent map. On a miss, loadImageIcon appends ".png" and tries the bytes from getResource,
 * then the anchor class's getResourceAsStream, and finally builds an empty 16 by 16 ARGB image.
 * Before initialize is called both locations are null, so every image comes out as the
 * placeholder.
 */
package com.renretec.aggregate.common.resource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.io.IOUtils;

import com.renretec.aggregate.common.Log;

/**
 * Images and other resources by name. A resource is first looked up in the customization location,
 * then on the class path next to the anchor class given to {@link #initialize(URL, Class)}. An
 * image found in neither place is a blank, transparent placeholder.
 */
public class ResourceManager
{
	/**
	 * Appended to every image name, so getImageIcon("save") looks for "save.png" in both
	 * locations.
	 */
	private static final String IMAGE_EXTENSION = ".png";
	
	private static final int PLACEHOLDER_SIZE = 16;
	
	/**
	 * Volatile because initialize may write it on one thread while others read it; readers copy it
	 * into a local once.
	 */
	private static volatile URL customizationUrl;
	
	private static volatile Class<?> anchor;
	
	/**
	 * Holds placeholders too, so an image added later to either location is only seen after
	 * initialize clears this map.
	 */
	private static final Map<String, ImageIcon> ICONS = new ConcurrentHashMap<String, ImageIcon>();
	
	/**
	 * Sets where resources come from: the customization location (a directory URL, may be null for
	 * none) and the class whose package holds the built-in resources. Icons loaded before are
	 * forgotten.
	 */
	public static void initialize(URL customization, Class<?> anchorClass)
	{
		customizationUrl = customization;
		anchor = anchorClass;
		// Cleared after both fields are set, so icons resolved under the old locations are rebuilt
		// on their next request.
		ICONS.clear();
		Log.RESOURCE.debug("Resources initialized, customization: " + customization + ", anchor: " + (anchorClass != null ? anchorClass.getName() : null));
	}
	
	/**
	 * Returns the content of the custom resource with the given file name (for example
	 * "logo.png"), or null if the customization location has no such resource.
	 */
	public static byte[] getResource(String name)
	{
		// Read once into a local, so the null check and the URL building below see the same
		// location even if initialize runs meanwhile.
		URL base = customizationUrl;
		if (base == null)
		{
			return null;
		}
		
		try
		{
			String dir = base.toExternalForm();
			// The trailing slash makes the relative resolution below land inside the directory: a
			// base ".../custom" becomes ".../custom/" and then ".../custom/logo.png"; without it
			// the last segment would be replaced, giving ".../logo.png".
			URL url = new URL(dir.endsWith("/") ? dir : dir + "/");
			InputStream is = new URL(url, name).openStream();
			try
			{
				return IOUtils.toByteArray(is);
			}
			finally
			{
				// Closes the stream even when reading fails.
				is.close();
			}
		}
		catch (MalformedURLException ex)
		{
			// Only a malformed location is logged; any IOException, including a missing file,
			// quietly means the resource is not customized.
			Log.RESOURCE.warn("Invalid custom resource location '" + base + "' for: " + name, ex);
			return null;
		}
		catch (IOException ex)
		{
			// Not customized
			return null;
		}
	}
	
	/**
	 * Returns the image with the given name (without extension). Custom images win over built-in
	 * ones; a missing image gives a transparent placeholder. The same icon is returned for the
	 * same name.
	 */
	public static ImageIcon getImageIcon(String name)
	{
		ImageIcon icon = ICONS.get(name);
		if (icon == null)
		{
			icon = loadImageIcon(name);
			ICONS.put(name, icon);
		}
		return icon;
	}
	
	/**
	 * The locale resources are presented in: the default locale of this program.
	 */
	public static Locale getLocale()
	{
		return Locale.getDefault();
	}
	
	private static ImageIcon loadImageIcon(String name)
	{
		String fileName = name + IMAGE_EXTENSION;
		
		BufferedImage image = null;
		
		byte[] custom = getResource(fileName);
		if (custom != null)
		{
			// Custom bytes that ImageIO cannot decode give null here, so the built-in image is
			// tried next rather than the placeholder.
			image = readImage(new ByteArrayInputStream(custom), name);
		}
		
		Class<?> anchorClass = anchor;
		if (image == null && anchorClass != null)
		{
			// A name without a leading slash is resolved relative to the anchor class's package.
			InputStream is = anchorClass.getResourceAsStream(fileName);
			if (is != null)
			{
				image = readImage(is, name);
			}
		}
		
		if (image == null)
		{
			Log.RESOURCE.debug("Image not found, using placeholder: " + name);
			image = new BufferedImage(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, BufferedImage.TYPE_INT_ARGB);
		}
		
		// The name without extension becomes the icon's description.
		return new ImageIcon(image, name);
	}
	
	/**
	 * Always closes the stream it is given; returns null both when ImageIO finds no reader for the
	 * data and when reading throws, and only the second case is logged.
	 */
	private static BufferedImage readImage(InputStream is, String name)
	{
		try
		{
			try
			{
				return ImageIO.read(is);
			}
			finally
			{
				is.close();
			}
		}
		catch (IOException ex)
		{
			Log.RESOURCE.warn("Error reading image: " + name, ex);
			return null;
		}
	}
}
