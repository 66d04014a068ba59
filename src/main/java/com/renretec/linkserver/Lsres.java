/*
 * Loads the bundle once, when the class is initialized, and hands that same ResourceBundle to
 * every caller of get.
 */
package com.renretec.linkserver;

import java.util.ResourceBundle;

/**
 * Messages of the server, read from the lsres.properties bundle.
 */
public class Lsres
{
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.linkserver.lsres");
	
	public static ResourceBundle get()
	{
		return BUNDLE;
	}
}
