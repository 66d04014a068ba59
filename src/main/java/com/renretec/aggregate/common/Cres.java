/*
 * Loads the bundle once, for the default locale; a missing bundle makes class initialisation fail.
 */
package com.renretec.aggregate.common;

import java.util.ResourceBundle;

/**
 * Messages of the shared framework, read from the cres.properties bundle.
 */
public class Cres
{
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.renretec.aggregate.common.cres");
	
	public static ResourceBundle get()
	{
		return BUNDLE;
	}
}
